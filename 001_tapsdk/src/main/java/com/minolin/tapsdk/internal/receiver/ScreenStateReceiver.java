/*
 * Abstract broadcast receiver base whose only member is a mutable static counter starting at zero.
 */
package com.minolin.tapsdk.internal.receiver;

import android.content.BroadcastReceiver;

public abstract class ScreenStateReceiver extends BroadcastReceiver {
    public static int referenceCount = 0;
}
