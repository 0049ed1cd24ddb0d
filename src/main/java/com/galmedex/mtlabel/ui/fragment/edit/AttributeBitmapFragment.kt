/*
 * Edits a BitmapLabel's scaling and dithering flags with two switches. bitmapElement is assigned
 * from outside, and refreshData or updateUi copies its flags into the switches. The switch
 * listeners write the flags back and redraw the label.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.os.Bundle
import androidx.appcompat.widget.SwitchCompat
import com.galmedex.mtlabel.app.BaseFormFragment
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import app.label.BitmapLabel

/**
 *desc   : 编辑界面 - 图片属性面板
 */
class AttributeBitmapFragment() : BaseFormFragment<LabelEditActivity>() {

    init {
        // Puts a true "refresh" entry into the arguments when the fragment is constructed.
        arguments = Bundle().apply {
            putBoolean("refresh",true)
        }
    }

    private var freeStretchSwitch: SwitchCompat? = null
    private var floydSteinbergSwitch: SwitchCompat? = null

    var bitmapElement: BitmapLabel? = null

    override fun getLayoutId(): Int = R.layout.edit_attribute_bitmap_fragment

    override fun updateUi() {
        bitmapElement?.let { element ->
            freeStretchSwitch?.isChecked = !element.equalScaling
            floydSteinbergSwitch?.isChecked = element.diffusion
        }
    }

    override fun initViews() {
        freeStretchSwitch = findViewById(R.id.sw_attribute_bitmap_free_stretch)
        // Setting isChecked from updateUi also fires this listener, but the view is not pressed
        // then, so only user taps change the element.
        freeStretchSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!buttonView.isPressed) return@setOnCheckedChangeListener

            bitmapElement?.equalScaling = !isChecked
            // Redraws the label so the new scaling rule is visible at once.
            bitmapElement?.invalidateView()
        }

        floydSteinbergSwitch = findViewById(R.id.sw_attribute_bitmap_floyd_steinberg)
        floydSteinbergSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!buttonView.isPressed) return@setOnCheckedChangeListener
            bitmapElement?.diffusion = isChecked
            bitmapElement?.invalidateView()
        }
    }

    /**
     * A data refresh only re-reads the current bitmapElement into the switches.
     */
    override fun refreshData() {
        updateUi()
    }
}
