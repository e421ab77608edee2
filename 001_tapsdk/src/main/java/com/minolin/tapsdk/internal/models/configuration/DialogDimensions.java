/*
 * Immutable height value built by a deserialization constructor that requires bit 0 of its
 * seen-fields mask. Equality and hash are based only on the height.
 */
package com.minolin.tapsdk.internal.models.configuration;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class DialogDimensions {
    public final float height;

    public DialogDimensions(int seenFields, float height) {
        // The height field is required when deserializing
        if (1 != (seenFields & 1)) {
            PluginExceptionsKt.throwMissingFieldException(seenFields, 1, DialogDimensionsSerializer.INSTANCE.getDescriptor());
        }
        this.height = height;
    }

    public String toString() {
        return "DialogDimensions(height=" + this.height + ')';
    }

    public int hashCode() {
        return Float.hashCode(this.height);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DialogDimensions)) {
            return false;
        } else {
            // Float.compare treats NaN as equal to itself and 0.0f as different from -0.0f, which
            // keeps equals consistent with Float.hashCode.
            return Float.compare(this.height, ((DialogDimensions)other).height) == 0;
        }
    }
}
