package com.galmedex.base.click

import android.os.SystemClock
import android.view.View

/**
 * Click listener that fires after five clicks in a row, each within half a second of the last.
 */
abstract class MultiClickListener : View.OnClickListener {

    private var count = 0
    private var lastClickTime = 0L

    override fun onClick(view: View) {
        val now = SystemClock.uptimeMillis()
        count = if (count > 0 && now - lastClickTime < 500L) count + 1 else 1
        lastClickTime = now
        if (count >= 5) {
            count = 0
            onMultiClick(view)
        }
    }

    abstract fun onMultiClick(view: View?)
}
