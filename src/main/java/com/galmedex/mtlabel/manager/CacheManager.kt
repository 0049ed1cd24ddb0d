/*
 * Measures and clears the app's cache directories. The size is the recursive sum of file lengths
 * under the internal cache directory, plus the external cache directory while external storage is
 * mounted. formatFileSize then turns that byte count into text using 1024-based units. Clearing
 * walks the same two directories and deletes files but leaves the directories in place. Errors
 * while measuring are posted to Bugly's CrashReport, and the partial sum is kept.
 */
package com.galmedex.mtlabel.manager

import android.content.Context
import android.os.Environment
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.math.BigDecimal

/**
 * 缓存管理
 */
object CacheManager {
    /**
     * 获取总缓存
     */
    fun getTotalCacheSize(context: Context): String {
        // Bytes are summed as a Long and converted to Double only for formatting.
        var cacheSize = 0L
        val internalCacheDir: File = context.getCacheDir()
        cacheSize += getFolderSize(internalCacheDir)
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            val externalCacheDir: File? = context.getExternalCacheDir()
            cacheSize += getFolderSize(externalCacheDir!!)
        }
        return formatFileSize(cacheSize.toDouble())
    }

    /**
     * 获取指定文件夹内所有文件大小的和
     *
     * @param file file
     * @return size
     */
    private fun getFolderSize(file: File): Long {
        var size: Long = 0
        try {
            // listFiles gives null for a path that is not a readable directory, so such a path
            // counts as 0 bytes.
            val fileList = file.listFiles()?: return 0
            for (child in fileList) {
                // 如果下面还有文件
                if (child.isDirectory()) {
                    // Directories add nothing themselves; only the lengths of the files inside
                    // them are summed.
                    size = size + getFolderSize(child)
                } else {
                    size = size + child.length()
                }
            }
        } catch (e: java.lang.Exception) {
            // Whatever was summed before the exception is still returned.
            CrashReport.postCatchedException(e)
        }
        return size
    }

    /**
     * Each unit step divides by 1024. For example, 1536 bytes is 1.5 K and yields "1.50K", 5242880
     * bytes yields "5.00M", and anything under 1024 bytes yields "0K".
     */
    fun formatFileSize(size: Double): String {
        val kiloByte = size / 1024.0
        if (kiloByte < 1.0) {
            return "0K"
        }
        val megaByte = kiloByte / 1024.0
        if (megaByte < 1.0) {
            val kbDecimal = BigDecimal(kiloByte)
            // Rounds HALF_UP to two places; toPlainString keeps the text out of exponent notation.
            return kbDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "K"
        }
        val gigaByte = megaByte / 1024.0
        if (gigaByte < 1.0) {
            val mbDecimal = BigDecimal(megaByte)
            return mbDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "M"
        }
        val teraBytes = gigaByte / 1024.0
        if (teraBytes < 1.0) {
            val gbDecimal = BigDecimal(gigaByte)
            return gbDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "GB"
        }
        val tbDecimal = BigDecimal(teraBytes)
        return (tbDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
            .toPlainString()
                + "TB")
    }

    /**
     * 清除内部缓存(/data/data/com.xxx.xxx/cache)
     * 清除外部缓存(/mnt/sdcard/android/data/com.xxx.xxx/cache)
     *
     * @param context context
     */
    fun clearAppCache(context: Context) {
        // 清除内部缓存(/data/data/com.xxx.xxx/cache)
        deleteRecursively(context.getCacheDir())
        // 清除外部缓存(/mnt/sdcard/android/data/com.xxx.xxx/cache)
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            deleteRecursively(context.getExternalCacheDir())
        }
    }

    /**
     * 递归删除，目录本身保留，只删除其中的文件
     *
     * @param file file
     * @return 文件的删除结果，目录返回 false
     */
    private fun deleteRecursively(file: File?): Boolean {
        // The parameter is nullable because the result of getExternalCacheDir is passed in
        // directly.
        if (file == null) {
            return false
        }
        if (!file.isDirectory()) {
            return file.delete()
        }
        // list gives names only, so each child is rebuilt against its parent. The results of child
        // deletions are ignored, so one failure does not stop the rest.
        val fileList = file.list() ?: return false
        for (child in fileList) {
            deleteRecursively(File(file, child))
        }
        return false
    }
}
