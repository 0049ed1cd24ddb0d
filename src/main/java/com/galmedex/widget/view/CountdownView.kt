package com.galmedex.widget.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Verification-code button: start() disables it and counts the seconds down on it, then gives
 * back its text and enables it again.
 */
class CountdownView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), Runnable {

    private var totalSecond = 60
    private var currentSecond = 0
    private var normalText: CharSequence? = null

    fun start() {
        normalText = text
        isEnabled = false
        currentSecond = totalSecond
        run()
    }

    override fun run() {
        if (currentSecond == 0) {
            text = normalText
            isEnabled = true
        } else {
            text = "${currentSecond--} s"
            postDelayed(this, 1000)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(this)
        super.onDetachedFromWindow()
    }
}
