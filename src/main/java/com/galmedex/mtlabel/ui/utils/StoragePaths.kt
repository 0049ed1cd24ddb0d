/*
 * Fixed folder paths on external storage: a "MLable" base folder with "Bitmap" and "Crash"
 * subfolders, computed once when the companion is first used and only read afterwards.
 */
package com.galmedex.mtlabel.ui.utils

import android.os.Environment
import java.io.File

class StoragePaths {
    companion object {
        private val baseDir = Environment.getExternalStorageDirectory().toString() + File.separator + "MLable"
        private val bitmapDir = baseDir + File.separator + "Bitmap"
        private val crashDir = baseDir + File.separator + "Crash"

        fun getBaseDir(): String {
            return baseDir
        }

        fun getBitmapDir(): String {
            return bitmapDir
        }

        fun getCrashDir(): String {
            return crashDir
        }
    }
}
