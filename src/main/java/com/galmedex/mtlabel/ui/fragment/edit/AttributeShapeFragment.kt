/*
 * Edits a shape's outline style, geometry type and line width in millimetres. initViews wires two
 * button groups, a seek bar bounded by ShapeContent's minimum and maximum widths, and minus and
 * plus buttons. Every control writes to the shape held in the public property. updateUi, which
 * refreshData also calls, copies the shape's values back into the controls. The seek bar listener
 * writes the width only for user drags, so these programmatic updates do not loop back into the
 * shape.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.galmedex.mtlabel.app.BaseFormFragment
import com.galmedex.base.click.ThrottleClickListener
import com.galmedex.base.click.setOnThrottleClickListener
import com.blankj.utilcode.util.NumberUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.widget.ButtonGroup
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import app.label.ShapeContent

class AttributeShapeFragment : BaseFormFragment<LabelEditActivity>() {

    private var typeGroup: ButtonGroup? = null
    private var styleGroup: ButtonGroup? = null

    private var widthSeekBar: IndicatorSeekBar? = null
    private var widthSubButton: ImageView? = null
    private var widthText: TextView? = null
    private var widthAddButton: ImageView? = null

    var shape: ShapeContent? = null

    init {
        val bundle = Bundle()
        bundle.putBoolean("refresh", true)
        setArguments(bundle)
    }

    override fun getLayoutId(): Int {
        return R.layout.edit_attribute_shape_fragment
    }

    override fun updateUi() {
        shape?.let {
            // Each group is selected by its enum's numeric value, the same number that fromValue
            // turns back into a style in the style listener.
            styleGroup?.selectItem(it.shapeLineStyle.value)
            typeGroup?.selectItem(it.shapeType.value)
            // The label shows the width with one decimal place, while the seek bar receives the
            // raw float.
            widthText?.text = NumberUtils.format(it.shapeLineWidthMM, 1)
            widthSeekBar?.setProgress(it.shapeLineWidthMM)
        }
    }

    override fun initViews() {
        styleGroup = findViewById(R.id.bg_attribute_shape_style)
        typeGroup = findViewById(R.id.bg_attribute_shape_type)
        widthSubButton = findViewById(R.id.iv_attribute_shape_width_sub)
        widthSeekBar = findViewById(R.id.sb_attribute_shape_width)
        widthText = findViewById(R.id.tv_attribute_shape_width)
        widthAddButton = findViewById(R.id.iv_attribute_shape_width_add)

        styleGroup?.setTextsByRes(R.string.label_edit_attribute_shape_line_type_solid, R.string.label_edit_attribute_shape_line_type_dotted)
        // fromValue turns the group position back into a line style, the reverse of the value that
        // updateUi selects.
        styleGroup?.setSelectListener { _, position -> shape?.shapeLineStyle = ShapeContent.LineStyle.fromValue(position) }

        typeGroup?.setTextsByRes(
            R.string.label_edit_attribute_shape_graphic_right_rectangle,
            R.string.label_edit_attribute_shape_graphic_rounded_rectangle,
            R.string.label_edit_attribute_shape_graphic_round,
            R.string.label_edit_attribute_shape_graphic_oval
        )
        // The positions follow the text order above: 0 right rectangle, 1 rounded, 2 circle, 3 oval. Any
        // other position falls back to right rectangle.
        typeGroup?.setSelectListener { _, position -> shape?.shapeType =
            when (position) {
                0 -> ShapeContent.ShapeType.RIGHT_RECTANGLE
                1 -> ShapeContent.ShapeType.ROUND_RECTANGLE
                2 -> ShapeContent.ShapeType.CIRCLE
                3 -> ShapeContent.ShapeType.OVAL
                else -> ShapeContent.ShapeType.RIGHT_RECTANGLE
            }
        }

        // The seek bar's range comes from ShapeContent's minimum and maximum line width.
        widthSeekBar?.setMax(ShapeContent.maxLineWidth)
        widthSeekBar?.setMin(ShapeContent.minLineWidth)
        widthSeekBar?.setOnSeekChangeListener(object : OnSeekChangeListener {

            override fun onSeeking(params: SeekParams?) {
                params?.let {
                    val value = it.progressFloat
                    val pressThumb = it.fromUser

                    // The label follows every progress change, including setProgress calls from
                    // updateUi and from the buttons. Here it uses plain toString instead of the
                    // one-decimal format used in updateUi.
                    widthText?.text = value.toString()
                    // Only user drags write back to the shape
                    if (pressThumb) {
                        shape?.shapeLineWidthMM = value
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
            }

        })

        widthSubButton?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    // lessShapeWidth changes the shape's width and returns the new value, which is
                    // pushed into the seek bar. onSeeking then updates the label but does not
                    // write the value back, because the change is not from the user. Nothing
                    // happens when shape is null.
                    shape?.lessShapeWidth()?.let { width -> widthSeekBar?.setProgress(width.toFloat()) }
                }
            })
        }

        widthAddButton?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    // Follows the same path as the minus button, but uses addShapeWidth.
                    shape?.addShapeWidth()?.let { width -> widthSeekBar?.setProgress(width.toFloat()) }
                }
            })
        }
    }

    override fun refreshData() {
        updateUi()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The seek listener is cleared when the view is destroyed.
        widthSeekBar?.setOnSeekChangeListener(null)
    }
}
