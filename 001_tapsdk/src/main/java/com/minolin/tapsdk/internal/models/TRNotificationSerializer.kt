/*
 * Hand-written serializer for TRNotification that maps cancelAll, notificationItems and options to
 * the keys cancel_all, notifications and options at indices 0 to 2. Decoding records in a bitmask
 * which keys arrived, and it rejects input that lacks cancel_all once the object is closed.
 * Encoding always writes cancel_all and writes the two nullable fields only when they are present
 * or when the format encodes defaults. The list items and the options delegate to
 * TRNotificationItemSerializer and TRNotificationOptionsSerializer.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
object TRNotificationSerializer : GeneratedSerializer<TRNotification> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.minolin.tapsdk.internal.models.TRNotification") {
            // Only cancel_all is marked non-optional, matching the constructor parameter that has
            // no default; the bit-1 check in deserialize enforces it.
            element("cancel_all", Boolean.serializer().descriptor, isOptional = false)
            element("notifications", ListSerializer(TRNotificationItemSerializer).nullable.descriptor, isOptional = true)
            element("options", TRNotificationOptionsSerializer.nullable.descriptor, isOptional = true)
        }

    /**
     * Serializers are listed in the same index order as the descriptor elements.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            Boolean.serializer(),
            ListSerializer(TRNotificationItemSerializer).nullable,
            TRNotificationOptionsSerializer.nullable
        )
    }

    override fun deserialize(decoder: Decoder): TRNotification {
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Bit 1 marks cancel_all, bit 2 notifications and bit 4 options; only bit 1 is checked
        // afterwards.
        var seenMask = 0
        // False is only a placeholder, because the result is returned only after cancel_all was
        // actually read.
        var cancelAll = false
        var notificationItems: List<TRNotificationItem>? = null
        var options: NotificationData? = null

        if (compositeDecoder.decodeSequentially()) {
            cancelAll = compositeDecoder.decodeBooleanElement(descriptor, 0)
            notificationItems = compositeDecoder.decodeNullableSerializableElement(
                descriptor, 1, ListSerializer(TRNotificationItemSerializer), notificationItems
            )
            options = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, TRNotificationOptionsSerializer, options)
            // Sequential decoding reads all three elements, so every bit is set: 1 or 2 or 4
            // equals 7.
            seenMask = 7
        } else {
            while (true) {
                // For example, {"notifications":[]} ends the loop with seenMask 2, so the
                // required-field check below fails.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        cancelAll = compositeDecoder.decodeBooleanElement(descriptor, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        notificationItems = compositeDecoder.decodeNullableSerializableElement(
                            descriptor, 1, ListSerializer(TRNotificationItemSerializer), notificationItems
                        )
                        seenMask = seenMask or 2
                    }
                    2 -> {
                        options = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, TRNotificationOptionsSerializer, options)
                        seenMask = seenMask or 4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // The object is closed before validation, so a missing-field error is raised only after
        // the whole object has been read.
        compositeDecoder.endStructure(descriptor)
        // "cancel_all" is required
        if ((seenMask and 1) != 1) {
            // Raises a missing-field exception built from the seen mask against required mask 1,
            // which names cancel_all.
            throwMissingFieldException(seenMask, 1, descriptor)
        }
        return TRNotification(cancelAll, notificationItems, options)
    }

    override fun serialize(encoder: Encoder, value: TRNotification) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        // cancel_all has no default, so it is always written.
        compositeEncoder.encodeBooleanElement(descriptor, 0, value.cancelAll)
        // A null list or null options are omitted unless the format is set to encode defaults, in
        // which case an explicit null is written.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 1) || value.notificationItems != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 1, ListSerializer(TRNotificationItemSerializer), value.notificationItems)
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 2) || value.options != null) {
            compositeEncoder.encodeNullableSerializableElement(descriptor, 2, TRNotificationOptionsSerializer, value.options)
        }
        compositeEncoder.endStructure(descriptor)
    }
}
