/*
 * Converts TRPlacement to and from any kotlinx.serialization format as a structure of four
 * elements: tag, error, offer and placement_details, each nullable and optional. Decoding opens
 * the structure through the shared descriptor and reads the elements either in one fixed pass or
 * in a loop driven by indices. It records which elements it saw in a bitmask, then closes the
 * structure and builds the TRPlacement. Encoding writes an element only when it is non-null or
 * when the format asks for default values. childSerializers, deserialize, serialize and descriptor
 * all use the same index order 0 to 3, so reordering one of them breaks the others.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacementDetails
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object TRPlacementSerializer : GeneratedSerializer<TRPlacement> {
    /**
     * Returns one serializer per element in descriptor index order, each made nullable so a null
     * value can be written and read back.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            String.serializer().nullable,
            TRError.serializer().nullable,
            TROfferSerializer.nullable,
            TRPlacementDetails.serializer().nullable
        )
    }

    override fun deserialize(decoder: Decoder): TRPlacement {
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit i is set once element i has been read; for example, reading only tag and offer gives
        // 1 or 4 = 5.
        var bitMask = 0
        var tag: String? = null
        var error: TRError? = null
        var offer: TROffer? = null
        var placementDetails: TRPlacementDetails? = null
        // When the format reads every element in declaration order, each index is decoded exactly
        // once with no previous value.
        if (compositeDecoder.decodeSequentially()) {
            tag = compositeDecoder.decodeNullableSerializableElement(
                descriptor,
                0,
                String.serializer(),
                null
            )
            error = compositeDecoder.decodeNullableSerializableElement(
                descriptor,
                1,
                TRError.serializer(),
                null
            )
            offer = compositeDecoder.decodeNullableSerializableElement(
                descriptor,
                2,
                TROfferSerializer,
                null
            )
            placementDetails = compositeDecoder.decodeNullableSerializableElement(
                descriptor,
                3,
                TRPlacementDetails.serializer(),
                null
            )
            // All four elements were read, so bits 0 to 3 are all set: 1 + 2 + 4 + 8 = 15.
            bitMask = 15
        } else {
            var decodeMore = true
            while (decodeMore) {
                // decodeElementIndex returns the next element present in the input or DECODE_DONE,
                // so an element missing from the input keeps its null.
                when (val decodedIndex = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> {
                        decodeMore = false
                    }

                    0 -> {
                        // The value decoded so far is passed as the previous one, so a key that
                        // appears twice is decoded again with the earlier result available.
                        tag = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            decodedIndex,
                            String.serializer(),
                            tag
                        )
                        bitMask = bitMask or 1
                    }

                    1 -> {
                        error = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            decodedIndex,
                            TRError.serializer(),
                            error
                        )
                        bitMask = bitMask or 2
                    }

                    2 -> {
                        offer = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            decodedIndex,
                            TROfferSerializer,
                            offer
                        )
                        bitMask = bitMask or 4
                    }

                    3 -> {
                        placementDetails = compositeDecoder.decodeNullableSerializableElement(
                            descriptor,
                            decodedIndex,
                            TRPlacementDetails.serializer(),
                            placementDetails
                        )
                        bitMask = bitMask or 8
                    }

                    else -> {
                        // An index outside 0 to 3 cannot match any element, so decoding stops with
                        // an exception instead of dropping data.
                        throw UnknownFieldException(decodedIndex)
                    }
                }
            }
        }
        // The structure is closed only after every element has been consumed, and before the
        // object is built.
        compositeDecoder.endStructure(descriptor)
        return TRPlacement(bitMask, tag, error, offer, placementDetails, null)
    }

    override fun serialize(encoder: Encoder, value: TRPlacement) {
        val output: CompositeEncoder = encoder.beginStructure(descriptor)
        // A null tag is left out unless the format asks for defaults, so a placement that holds
        // only a tag is written with just "tag".
        if (output.shouldEncodeElementDefault(
                descriptor,
                0
            ) || value.tag != null
        ) {
            output.encodeNullableSerializableElement(
                descriptor,
                0,
                String.serializer(),
                value.tag
            )
        }
        if (output.shouldEncodeElementDefault(
                descriptor,
                1
            ) || value.error != null
        ) {
            output.encodeNullableSerializableElement(
                descriptor,
                1,
                TRError.serializer(),
                value.error
            )
        }
        if (output.shouldEncodeElementDefault(
                descriptor,
                2
            ) || value.offer != null
        ) {
            output.encodeNullableSerializableElement(
                descriptor,
                2,
                TROfferSerializer,
                value.offer
            )
        }
        if (output.shouldEncodeElementDefault(
                descriptor,
                3
            ) || value.placementDetails != null
        ) {
            output.encodeNullableSerializableElement(
                descriptor,
                3,
                TRPlacementDetails.serializer(),
                value.placementDetails
            )
        }
        output.endStructure(descriptor)
    }

    /**
     * The second argument of each addElement marks the element optional, so input without that key
     * decodes to null instead of failing; the names here are the keys used on the wire.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.minolin.tapsdk.internal.models.TRPlacement", this, 4)
            .apply {
                addElement("tag", true)
                addElement("error", true)
                addElement("offer", true)
                // Index 3 is written as placement_details while the property is placementDetails.
                addElement("placement_details", true)
            }
}
