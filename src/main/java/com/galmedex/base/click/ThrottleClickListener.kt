package com.galmedex.base.click

import android.os.SystemClock
import android.view.View

/**
 * Click listener that drops clicks coming sooner than the interval after the last one it passed.
 */
abstract class ThrottleClickListener(private val interval: Long = 500L) : View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(view: View) {
        val now = SystemClock.uptimeMillis()
        if (lastClickTime != 0L && now - lastClickTime < interval) {
            return
        }
        lastClickTime = now
        onThrottleClick()
    }

    abstract fun onThrottleClick()
}

fun View.setOnThrottleClickListener(listener: ThrottleClickListener) {
    setOnClickListener(listener)
}
