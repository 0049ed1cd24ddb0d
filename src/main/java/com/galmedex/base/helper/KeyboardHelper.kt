/*
 * Registers itself as a global layout listener on the activity's decor view as soon as attach
 * builds it. On each layout pass it takes the gap between the root view's bottom and the visible
 * window frame as the keyboard height. Listeners hear only changes.
 */
package com.galmedex.base.helper

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Reports the height of the soft keyboard over an activity's window each time it changes.
 */
class KeyboardHelper private constructor(private val contentView: View) : ViewTreeObserver.OnGlobalLayoutListener {

    fun interface OnKeyboardHeightListener {
        fun onKeyboardHeightChanged(height: Int)
    }

    companion object {
        fun attach(activity: Activity): KeyboardHelper = KeyboardHelper(activity.window.decorView)
    }

    private val listeners = ArrayList<OnKeyboardHeightListener>()
    /**
     * Starts at 0, so layouts with the keyboard hidden report nothing until a keyboard has been
     * seen.
     */
    private var keyboardHeight = 0

    init {
        contentView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun addListener(listener: OnKeyboardHeightListener): KeyboardHelper {
        listeners.add(listener)
        return this
    }

    override fun onGlobalLayout() {
        val visible = Rect()
        contentView.getWindowVisibleDisplayFrame(visible)
        // With a 2400 px root and the visible frame ending at 1500, the height is 900. A frame
        // reaching past the root is clamped to 0.
        val height = (contentView.rootView.height - visible.bottom).coerceAtLeast(0)
        if (height != keyboardHeight) {
            keyboardHeight = height
            listeners.forEach { it.onKeyboardHeightChanged(height) }
        }
    }
}
