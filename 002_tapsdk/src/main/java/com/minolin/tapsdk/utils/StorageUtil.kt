/*
 * Reports the free and total size of the external storage directory in megabytes, as strings. One
 * StatFs is created when the object first initializes. If that fails, stat stays null, every size
 * computes to 0, and both public methods return null.
 */
package com.minolin.tapsdk.utils

import android.os.Environment
import android.os.StatFs

object StorageUtil {

    private var stat: StatFs? = null

    init {
        try {
            stat = StatFs(Environment.getExternalStorageDirectory().path)
        } catch (t: Throwable) {
            // Storage stats unavailable; sizes are reported as 0
        }
    }

    private fun getInternalFreeSpace(): Long {
        stat?.let {
            val blockSize = it.blockSizeLong
            val availableBlocks = it.availableBlocksLong

            // Block count times block size gives bytes.
            return availableBlocks * blockSize
        }
        return 0

    }

    private fun getInternalTotalSpace(): Long {
        stat?.let {
            val blockSize = it.blockSizeLong
            val totalBlocks = it.blockCountLong

            return totalBlocks * blockSize
        }

        return 0
    }

    private fun getInternalUsedSpace(): Long {
        return getInternalTotalSpace() - getInternalFreeSpace()
    }

    private fun bytesToMB(bytes: Long): String {
        // The division keeps the fraction. For example, 1,572,864 bytes gives "1.5".
        return (bytes / 1048576.0).toFloat().toString()
    }

    fun freeDiskSpace(): String? {
        val freeSpace = getInternalFreeSpace()
        // A zero result, as from missing stats, yields null rather than "0.0".
        if (freeSpace > 0) {
            return bytesToMB(freeSpace)
        }
        return null
    }

    fun totalDiskSpace() : String? {
        val totalSpace = getInternalTotalSpace()
        if (totalSpace > 0) {
            return bytesToMB(totalSpace)
        }
        return null
    }

}
