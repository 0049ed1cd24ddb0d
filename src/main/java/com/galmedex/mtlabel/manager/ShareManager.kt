package com.galmedex.mtlabel.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 *    desc   : 分享相关：保存到相册前的存储权限
 */
object ShareManager {

    /**
     * Reports whether images may be saved to the album. From Android 10 on no permission is needed;
     * before that a missing permission is asked for and this call reports false.
     */
    fun checkStoragePermission(context: Context, callback: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            callback(true)
            return
        }
        (context as? Activity)?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0) }
        callback(false)
    }
}
