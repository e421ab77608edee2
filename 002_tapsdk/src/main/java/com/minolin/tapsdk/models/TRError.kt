/*
 * Holds an error decoded from JSON, with a code and message that both default to null when their
 * keys are absent; equality and hashing use both fields.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRError(
    @SerialName("error_code")
    val code: Int? = null,
    @SerialName("message")
    val description: String? = null,
) {

    override fun hashCode(): Int {
        // A null field hashes to 0, so an error with no code and no message hashes to 31*0+0 = 0.
        var result = code.hashCode()
        result = 31 * result + description.hashCode()
        return result
    }



    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is TRError -> false
            else -> {
                when {
                    code != other.code -> false
                    description != other.description -> false
                    else -> true
                }
            }
        }
    }

}
