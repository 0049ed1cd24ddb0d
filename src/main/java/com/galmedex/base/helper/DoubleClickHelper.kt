package com.galmedex.base.helper

import android.os.SystemClock

/**
 * Tells a second call within 1.5 seconds of the first apart from a single one.
 */
object DoubleClickHelper {

    private var lastTime = 0L

    fun isOnDoubleClick(): Boolean {
        val now = SystemClock.uptimeMillis()
        val double = lastTime != 0L && now - lastTime < 1500L
        lastTime = if (double) 0L else now
        return double
    }
}
