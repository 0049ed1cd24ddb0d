package com.galmedex.widget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.core.content.ContextCompat
import com.galmedex.mtlabel.R

/**
 * An on/off switch: a rounded track with a round thumb; a click toggles it.
 */
class SwitchButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), Checkable {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(button: SwitchButton, isChecked: Boolean)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var checkedState = false
    private var listener: OnCheckedChangeListener? = null

    init {
        isClickable = true
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    override fun isChecked(): Boolean = checkedState

    override fun setChecked(checked: Boolean) = setChecked(checked, true)

    /**
     * With callback false the listener is not told.
     */
    fun setChecked(checked: Boolean, callback: Boolean) {
        if (checkedState == checked) return
        checkedState = checked
        invalidate()
        if (callback) listener?.onCheckedChanged(this, checked)
    }

    override fun toggle() = setChecked(!checkedState)

    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(resolveSize((48 * density).toInt(), widthMeasureSpec), resolveSize((28 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        paint.color = if (checkedState) ContextCompat.getColor(context, R.color.colorPrimary) else Color.LTGRAY
        canvas.drawRoundRect(0f, 0f, w, h, h / 2, h / 2, paint)
        paint.color = Color.WHITE
        canvas.drawCircle(if (checkedState) w - h / 2 else h / 2, h / 2, h / 2 - h / 10, paint)
    }
}
