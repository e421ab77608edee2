/*
 * Hand-written kotlinx serializer for DialogDimensions that writes and reads one float element,
 * height, at index 0. Decoding handles both ordered and index-driven formats.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

internal object DialogDimensionsSerializer : KSerializer<DialogDimensions> {
    /**
     * The serial name and the single element at index 0 must match the indices used in serialize
     * and deserialize.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.configuration.DialogDimensions") {
            element<Float>("height")
        }

    override fun serialize(encoder: Encoder, value: DialogDimensions) {
        encoder.encodeStructure(descriptor) {
            encodeFloatElement(descriptor, 0, value.height)
        }
    }

    override fun deserialize(decoder: Decoder): DialogDimensions {
        return decoder.decodeStructure(descriptor) {
            // Stays 0f when the input omits height, so an empty object decodes to height 0.
            var height = 0f
            // Formats that promise element order read index 0 directly, without looking up
            // indices.
            if (decodeSequentially()) {
                height = decodeFloatElement(descriptor, 0)
            } else {
                while (true) {
                    val index = decodeElementIndex(descriptor)
                    if (index == CompositeDecoder.DECODE_DONE) break
                    if (index == 0) {
                        height = decodeFloatElement(descriptor, 0)
                    } else {
                        // Any index other than 0 is rejected, not skipped.
                        throw SerializationException("Unknown field index: $index")
                    }
                }
            }
            // Only height comes from the input; the other constructor argument is fixed here.
            DialogDimensions(1, height)
        }
    }
}
