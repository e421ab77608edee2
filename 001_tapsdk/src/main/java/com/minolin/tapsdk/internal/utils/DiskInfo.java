/*
 * Reports total and free space of the external storage directory as megabyte strings. Both come
 * from one StatFs built when the class loads. Each getter returns null if that StatFs could not be
 * built or the byte count is not positive.
 */
package com.minolin.tapsdk.internal.utils;

import android.os.Environment;
import android.os.StatFs;

public abstract class DiskInfo {

    public static final StatFs statFs;

    static {
        StatFs stat;
        try {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        } catch(Throwable t) {
            // Any failure leaves statFs null, so the getters return null instead of throwing.
            stat = null;
        }
        statFs = stat;
    }

    public static String getTotalStorage() {
        final long totalStorage;
        if (statFs != null) {
            long blockSize = statFs.getBlockSizeLong();;
            long totalBlocks = statFs.getBlockCountLong();
            totalStorage = totalBlocks * blockSize;
        } else {
            totalStorage = 0;
        }

        if (totalStorage > 0) {
            // Integer division by 1048576 runs before the float cast, so 5,000,000,000 bytes gives
            // "4768.0".
            return String.valueOf((float) ((totalStorage / 1048576)));
        } else {
            return null;
        }
    }

    public static String getAvailableStorage() {
        final long availableStorage;
        if (statFs != null) {
            long blockSize = statFs.getBlockSizeLong();;
            long availableBlocks = statFs.getAvailableBlocksLong();
            availableStorage = availableBlocks * blockSize;
        } else {
            availableStorage = 0;
        }

        if (availableStorage > 0) {
            return String.valueOf((float) ((availableStorage / 1048576)));
        } else {
            return null;
        }
    }
}
