package com.galmedex.widget.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * Submit button with a progress, a success and an error state; the error state returns to the
 * normal one after the given delay. Clicks are ignored while progress or success shows.
 */
class SubmitButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    private val normalText: CharSequence = text
    private val reset = Runnable { showNormal() }

    fun showProgress() {
        show("…", false)
    }

    fun showSucceed() {
        show("✓", false)
    }

    fun showError(delay: Long) {
        show("✗", true)
        postDelayed(reset, delay)
    }

    private fun showNormal() {
        show(normalText, true)
    }

    private fun show(state: CharSequence, clickable: Boolean) {
        removeCallbacks(reset)
        text = state
        isClickable = clickable
    }
}
