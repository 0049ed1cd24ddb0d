/*
 * Shows a clear icon in the end compound-drawable slot whenever there is text. Listening to its
 * own text changes keeps the icon in step, and a touch on the right edge clears the text.
 */
package com.galmedex.widget.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.galmedex.mtlabel.R

/**
 *    desc   : 带清除按钮的输入框：有文字时右侧显示清除图标，点它清空文字
 */
class ClearEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), TextWatcher {

    interface OnClearClickListener {
        fun onClick(view: View)
    }

    /**
     * Bounds must be set because setCompoundDrawablesRelative draws drawables at their own bounds.
     */
    private val clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_close)!!.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }
    private var clearClickListener: OnClearClickListener? = null

    init {
        addTextChangedListener(this)
        updateClearIcon()
    }

    fun setOnClearClickListener(listener: OnClearClickListener?) {
        clearClickListener = listener
    }

    private fun updateClearIcon() {
        // Start, top and bottom drawables are kept; only the end slot changes.
        val d = compoundDrawablesRelative
        setCompoundDrawablesRelative(d[0], d[1], if (text.isNullOrEmpty()) null else clearIcon, d[3])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The hit area is the strip at the right edge: width 600, paddingRight 20 and icon width
        // 48 give x ≥ 532. Consuming every event there keeps the touch from moving the cursor.
        if (!text.isNullOrEmpty() && event.x >= width - paddingRight - clearIcon.bounds.width()) {
            if (event.action == MotionEvent.ACTION_UP) {
                // setText runs afterTextChanged, which removes the icon.
                setText("")
                clearClickListener?.onClick(this)
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        updateClearIcon()
    }
}
