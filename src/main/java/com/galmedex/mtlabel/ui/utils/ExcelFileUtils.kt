package com.galmedex.mtlabel.ui.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import timber.log.Timber

/**
 * Paths of the files that other apps hand over as a Uri.
 */
object ExcelFileUtils {

    /**
     * The file behind a file:// Uri, or the MediaStore path of a content:// one; "" when the Uri
     * names no file.
     */
    fun getFilePathFromUri(context: Context, uri: Uri): String {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path ?: ""
        }
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: ""
        } catch (e: Exception) {
            Timber.e(e)
            ""
        }
    }
}
