/*
 * Holds an input and its sha256Hash behind a private constructor, delegates serialization to
 * SecurityHashSerializer, and toString returns only the hash.
 */
package com.minolin.tapsdk.internal

import kotlinx.serialization.Serializable

@Serializable(with = SecurityHashSerializer::class)
internal class SecurityHash private constructor(
    private val input: String,
    private val sha256Hash: String,
) {
    override fun toString(): String = sha256Hash
}
