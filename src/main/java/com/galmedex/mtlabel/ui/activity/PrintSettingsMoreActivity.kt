/*
 * Lets the user nudge the horizontal and vertical print offsets in 0.5 steps between -5 and 5 and
 * keep them in the default MMKV store. initView reads both stored floats, using 0 when a key was
 * never saved, and the four stepper buttons change those fields and refresh the two labels.
 * Nothing is written until the save button runs saveAndFinish. The title bar's right action only
 * zeroes the in-memory values, so a reset is kept only if save follows.
 */
package com.galmedex.mtlabel.ui.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.base.click.ThrottleClickListener
import com.galmedex.base.click.setOnThrottleClickListener
import com.blankj.utilcode.util.NumberUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.tencent.mmkv.MMKV

/**
 * 打印设置 - 更多（偏移微调）
 */
class PrintSettingsMoreActivity : AppActivity() {

    /**
     * Each view is looked up on first access and stays null if the layout has no view with that
     * id; every use goes through ?., so a missing view is skipped rather than crashing.
     */
    private val horizontalReduceView: ImageView? by lazy {
        findViewById(R.id.iv_horizontal_offset_reduce)
    }

    private val horizontalAddView: ImageView? by lazy {
        findViewById(R.id.iv_horizontal_offset_add)
    }

    private val verticalReduceView: ImageView? by lazy {
        findViewById(R.id.iv_vertical_offset_reduce)
    }

    private val verticalAddView: ImageView? by lazy {
        findViewById(R.id.iv_vertical_offset_add)
    }

    private val horizontalOffsetText: TextView? by lazy {
        findViewById(R.id.tv_horizontal_offset)
    }

    private val verticalOffsetText: TextView? by lazy {
        findViewById(R.id.tv_vertical_offset)
    }

    /**
     * Interval passed to each ThrottleClickListener on the four stepper buttons.
     */
    private val clickInterval = 100L
    private var horizontalOffset: Float = 0f
    private var verticalOffset: Float = 0f

    /**
     * Stepping is bounded by these limits. Starting from 0, repeated adds go 4.5 then 5.0 and
     * stop, because 5.0 is no longer below maxOffset. Since 0.5 is exact in binary floating point,
     * values reached from 0 land exactly on -5 and 5.
     */
    private val maxOffset = 5f
    private val minOffset = -5f
    private val offsetStep = 0.5f

    override fun getLayoutId(): Int = R.layout.print_settings_more_activity

    override fun initView() {
        // Both loads must run before updateOffsetTexts so the labels show the stored values.
        horizontalOffset = loadHorizontalOffset()
        verticalOffset = loadVerticalOffset()
        updateOffsetTexts()
    }

    override fun initListeners() {
        horizontalReduceView?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener(clickInterval) {
                override fun onThrottleClick() {
                    decreaseHorizontal()
                }
            })
        }
        horizontalAddView?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener(clickInterval) {
                override fun onThrottleClick() {
                    increaseHorizontal()
                }
            })
        }
        verticalReduceView?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener(clickInterval) {
                override fun onThrottleClick() {
                    decreaseVertical()
                }
            })
        }
        verticalAddView?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener(clickInterval) {
                override fun onThrottleClick() {
                    increaseVertical()
                }
            })
        }
        // The save button goes through the activity's onClick, not through a throttle listener
        // like the steppers.
        setOnClickListener(R.id.tv_offset_save)
    }

    override fun onRightClick(view: View) {
        resetOffsets()
    }

    @Throttle
    override fun onClick(view: View) {
        onSaveClick(view)
    }

    private fun onSaveClick(view: View) {
        when (view.id) {
            R.id.tv_offset_save -> saveAndFinish()
            else -> Unit
        }
    }

    private fun resetOffsets() {
        horizontalOffset = 0f
        verticalOffset = 0f
        updateOffsetTexts()
    }

    private fun saveAndFinish() {
        // A value outside -5..5 is not written, so the value stored before stays. For example, 4.8
        // loaded and stepped to 5.3 is skipped. finish runs in every case.
        if (horizontalOffset in minOffset..maxOffset) {
            saveHorizontalOffset(horizontalOffset)
        }
        if (verticalOffset in minOffset..maxOffset) {
            saveVerticalOffset(verticalOffset)
        }
        finish()
    }

    private fun saveHorizontalOffset(value: Float) {
        MMKV.defaultMMKV().putFloat("horizontalOffsetValue", value)
    }

    private fun saveVerticalOffset(value: Float) {
        MMKV.defaultMMKV().putFloat("verticalOffsetValue", value)
    }

    private fun loadHorizontalOffset(): Float {
        return MMKV.defaultMMKV().getFloat("horizontalOffsetValue", 0f)
    }

    private fun loadVerticalOffset(): Float {
        return MMKV.defaultMMKV().getFloat("verticalOffsetValue", 0f)
    }

    private fun updateOffsetTexts() {
        // Each offset is formatted to one fractional digit.
        horizontalOffsetText?.text = NumberUtils.format(horizontalOffset, 1)
        verticalOffsetText?.text = NumberUtils.format(verticalOffset, 1)
    }

    private fun increaseHorizontal() {
        // The check uses the value before the step. A loaded value such as 4.8 passes and becomes
        // 5.3, so the offset only stops exactly at 5 when it started on a multiple of 0.5.
        if (horizontalOffset < maxOffset) {
            horizontalOffset += offsetStep
            updateOffsetTexts()
        }
    }

    private fun decreaseHorizontal() {
        if (horizontalOffset > minOffset) {
            horizontalOffset -= offsetStep
            updateOffsetTexts()
        }
    }

    private fun increaseVertical() {
        if (verticalOffset < maxOffset) {
            verticalOffset += offsetStep
            updateOffsetTexts()
        }
    }

    private fun decreaseVertical() {
        if (verticalOffset > minOffset) {
            verticalOffset -= offsetStep
            updateOffsetTexts()
        }
    }

    /**
     * Overriding finish makes every call to it, including the one in saveAndFinish, use the
     * slide_out_down exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(-1, R.anim.slide_out_down)
    }
}
