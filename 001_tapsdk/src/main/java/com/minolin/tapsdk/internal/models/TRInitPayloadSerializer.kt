/*
 * Converts TRInitPayload to and from any kotlinx.serialization format by hand, mapping its five
 * nullable properties to snake_case keys such as user_identifier. The descriptor fixes each key at
 * an index from 0 to 4, and deserialize, serialize and childSerializers all depend on that same
 * order. Decoding starts every field as null, fills in only the keys that are present, then builds
 * the payload. Encoding skips null fields unless the format asks for defaults.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object TRInitPayloadSerializer : GeneratedSerializer<TRInitPayload> {
    /**
     * Index order is the contract: element 0 is status and element 4 is hard_reset_date, and every
     * when branch and encode call below uses these numbers. All five elements are optional, so a
     * missing key is not an error.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.TRInitPayload") {
            element("status", Int.serializer().nullable.descriptor, isOptional = true)
            element("user_identifier", String.serializer().nullable.descriptor, isOptional = true)
            element("server_to_server", Boolean.serializer().nullable.descriptor, isOptional = true)
            element("log_level", Int.serializer().nullable.descriptor, isOptional = true)
            element("hard_reset_date", Long.serializer().nullable.descriptor, isOptional = true)
        }

    /**
     * Returns one nullable serializer per element in descriptor order; status and logLevel share
     * the same Int serializer instance.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val intSerializer = Int.serializer()
        val stringSerializer = String.serializer()
        val booleanSerializer = Boolean.serializer()
        val longSerializer = Long.serializer()
        return arrayOf(
            intSerializer.nullable, // status
            stringSerializer.nullable, // userIdentifier
            booleanSerializer.nullable, // serverToServer
            intSerializer.nullable, // logLevel
            longSerializer.nullable // hardResetDate
        )
    }

    /**
     * Any key absent from the input leaves its field null, so an empty object decodes to
     * TRInitPayload() with all five fields null.
     */
    override fun deserialize(decoder: Decoder): TRInitPayload {
        val compositeDecoder = decoder.beginStructure(descriptor)
        var status: Int? = null
        var userIdentifier: String? = null
        var serverToServer: Boolean? = null
        var logLevel: Int? = null
        var hardResetDate: Long? = null
        // Formats that report sequential decoding supply every element in index order, so the five
        // reads run once without asking for indices.
        if (compositeDecoder.decodeSequentially()) {
            status = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, Int.serializer(), status)
            userIdentifier = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), userIdentifier)
            serverToServer = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, Boolean.serializer(), serverToServer)
            logLevel = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, Int.serializer(), logLevel)
            hardResetDate = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, Long.serializer(), hardResetDate)
        } else {
            // Otherwise keys arrive in any order and any subset; for example {"log_level":2}
            // yields index 3 and then DECODE_DONE, which leaves the other four fields null.
            // Passing the current value as the last argument hands the decoder the earlier value
            // if a key repeats.
            while (true) {
                val index = compositeDecoder.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> status = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, Int.serializer(), status)
                    1 -> userIdentifier = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), userIdentifier)
                    2 -> serverToServer = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, Boolean.serializer(), serverToServer)
                    3 -> logLevel = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, Int.serializer(), logLevel)
                    4 -> hardResetDate = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, Long.serializer(), hardResetDate)
                    else -> throw SerializationException("Unknown field index: $index")
                }
            }
        }
        // The structure is closed before the payload is built, so the decoder has finished this
        // object first.
        compositeDecoder.endStructure(descriptor)
        return TRInitPayload(status, userIdentifier, serverToServer, logLevel, hardResetDate)
    }

    override fun serialize(encoder: Encoder, value: TRInitPayload) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        // Each field is written when it is non-null or when the format wants defaults written.
        // Every default is null, so a format that does not encode defaults drops null fields; for
        // example TRInitPayload(status = 1) emits only status.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 0) || value.status != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 0, Int.serializer(), value.status)
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 1) || value.userIdentifier != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.userIdentifier)
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 2) || value.serverToServer != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 2, Boolean.serializer(), value.serverToServer)
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 3) || value.logLevel != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 3, Int.serializer(), value.logLevel)
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 4) || value.hardResetDate != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 4, Long.serializer(), value.hardResetDate)
        }
        compositeEncoder.endStructure(descriptor)
    }
}
