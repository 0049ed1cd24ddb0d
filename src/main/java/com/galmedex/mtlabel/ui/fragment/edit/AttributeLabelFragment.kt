/*
 * Edits the attributes of one LabelView: its name, size, print direction, mirror mode, tail
 * direction and length, and background image. refreshData copies the label's current state into
 * the widgets. Widget events write changes back to the label. The label's name, size and
 * tail-length callbacks then update the matching texts. setLabelView must run before initViews,
 * because the label listeners are only registered there and only when a label is already set. Text
 * input goes through InputDialog, keyed by a type code, and image selection is decoded on the IO
 * dispatcher before being applied on the main thread.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat

import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.NumberUtils
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.ui.activity.ImageSelectActivity
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.ui.dialog.InputDialog
import com.galmedex.mtlabel.ui.widget.LabelView
import com.galmedex.mtlabel.widget.ButtonGroup

import com.galmedex.mtlabel.app.BaseFormFragment

import com.galmedex.base.click.ThrottleClickListener
import com.galmedex.base.click.setOnThrottleClickListener

import androidx.lifecycle.lifecycleScope

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AttributeLabelFragment : BaseFormFragment<LabelEditActivity>(), LabelView.NameChangeListener,
    CompoundButton.OnCheckedChangeListener, LabelView.SizeChangeListener, LabelView.TailLengthListener {

    /**
     * The fragment does not create this label; it is only handed in. While it is null, every
     * handler below does nothing.
     */
    private var labelView: LabelView? = null
    private var nameText: TextView? = null
    private var widthText: TextView? = null
    private var heightText: TextView? = null
    private var orientationGroup: ButtonGroup? = null
    private var mirrorSwitch: SwitchCompat? = null
    private var tailOperationLayout: LinearLayout? = null
    private var backgroundOperationText: TextView? = null
    private var deleteBackgroundIcon: ImageView? = null
    private var tailOrientationGroup: ButtonGroup? = null
    private var tailSizeText: TextView? = null
    private var tailSizeSubIcon: ImageView? = null
    private var tailSizeAddIcon: ImageView? = null

    override fun getLayoutId(): Int {
        return R.layout.edit_attribute_label_fragment
    }

    override fun initViews() {
        nameText = findViewById(R.id.tv_attribute_label_name)
        widthText = findViewById(R.id.tv_attribute_label_width)
        heightText = findViewById(R.id.tv_attribute_label_height)

        orientationGroup =
            findViewById(R.id.bg_attribute_print_orientation)
        mirrorSwitch = findViewById(R.id.sw_attribute_label_open_mirror)
        tailOperationLayout =
            findViewById(R.id.ll_attribute_tail_operation)
        backgroundOperationText =
            findViewById(R.id.tv_attribute_background_operation)
        deleteBackgroundIcon =
            findViewById(R.id.iv_attribute_delete_background)
        tailOrientationGroup =
            findViewById(R.id.bg_attribute_tail_orientation)
        tailSizeText = findViewById(R.id.tv_attribute_tail_size)
        tailSizeSubIcon = findViewById(R.id.iv_attribute_tail_size_sub)
        tailSizeAddIcon = findViewById(R.id.iv_attribute_tail_size_add)
        // Both tail buttons only ask the label to change; the new length comes back through
        // onTailLengthChanged, which updates tailSizeText.
        tailSizeSubIcon?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    labelView?.decreaseTailLength()
                }
            })
        }
        tailSizeAddIcon?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    labelView?.increaseTailLength()
                }
            })
        }

        setOnClickListener(
            nameText,
            widthText,
            heightText,
            backgroundOperationText,
            deleteBackgroundIcon
        )
        // This is the only place the label listeners are registered, so a label passed to
        // setLabelView after initViews never reports name, size or tail changes here.
        labelView?.addNameChangeListener(this)
        labelView?.setTailLengthListener(this)
        labelView?.addSizeChangeListener(this)
        // The order of these four texts must match the pos * 90 mapping below and the reverse
        // mapping in refreshData.
        orientationGroup?.setTexts("0°", "90°", "180°", "270°")
        // Each position stands for a 90° step of the print direction
        orientationGroup?.setSelectListener { _, pos ->
            labelView?.setPrintDirection(pos * 90)
        }
        mirrorSwitch?.setOnCheckedChangeListener(this)
        tailOrientationGroup?.setTextsByRes(
            R.string.label_edit_attribute_tail_orientation_left,
            R.string.label_edit_attribute_tail_orientation_right,
            R.string.label_edit_attribute_tail_orientation_top,
            R.string.label_edit_attribute_tail_orientation_down
        )
        // Each position is compared with the value of each TailDirection, so the button order must
        // follow that numbering; any unmatched position falls back to LEFT. refreshData does the
        // reverse by selecting tailDirection.value.
        tailOrientationGroup?.setSelectListener { _, pos ->
            labelView?.setTailDirection(
                when (pos) {
                    LabelView.TailDirection.RIGHT.value -> LabelView.TailDirection.RIGHT
                    LabelView.TailDirection.TOP.value -> LabelView.TailDirection.TOP
                    LabelView.TailDirection.BOTTOM.value -> LabelView.TailDirection.BOTTOM
                    else -> LabelView.TailDirection.LEFT
                })
        }
    }

    @SuppressLint("SetTextI18n")
    override fun refreshData() {
        labelView?.let { label ->
            nameText?.text = label.labelName
            widthText?.text = "${label.labelWidth}mm"
            heightText?.text = "${label.labelHeight}mm"
            // This reverses pos * 90, so 180 selects position 2; any direction other than 90, 180
            // or 270 selects the 0° button.
            orientationGroup?.selectItem(
                when (label.printDirection) {
                    90 -> 1
                    180 -> 2
                    270 -> 3
                    else -> 0
                }
            )
            val isMirror = label.isMirror
            // The tail controls are only shown in mirror mode. The visibility is only set when the
            // switch exists.
            mirrorSwitch?.let {
                tailOperationLayout?.visibility = if (isMirror) View.VISIBLE else View.GONE
                it.isChecked = isMirror
            }
            tailOrientationGroup?.selectItem(label.tailDirection.value)
            // The tail length is shown with two fraction digits, so 3.5 is shown as "3.50".
            tailSizeText?.text = NumberUtils.format(label.tailLength, 2)
            // The background button only depends on whether the label currently holds a bitmap.
            updateBackgroundButton(label.backgroundBitmap != null)
        }
    }

    /**
     * This keeps the height text in step when the label's height changes anywhere else, for
     * example after setFitHeight.
     */
    override fun onLabelHeightChanged(newHeight: Int) {
        heightText?.text = "$newHeight"
    }

    override fun onLabelWidthChanged(newWidth: Int) {
        widthText?.text = "$newWidth"
    }

    override fun onTailLengthChanged(length: Float) {
        tailSizeText?.text = NumberUtils.format(length, 2)
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Setting isChecked in refreshData also fires this listener. The isPressed test makes only
        // a real touch write mirror mode back to the label.
        if (buttonView != null && buttonView.isPressed) {
            if (isChecked) {
                tailOperationLayout?.visibility = View.VISIBLE
                labelView?.isMirror = true
                labelView?.invalidate()
                // The root view is cast to ScrollView. post waits until after layout, so the
                // scroll also reaches the tail panel that was just made visible.
                val scrollView = view as ScrollView
                scrollView.post {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                }
            } else {
                tailOperationLayout?.visibility = View.GONE
                labelView?.isMirror = false
                labelView?.invalidate()
            }
        }
    }

    @Throttle
    override fun onClick(v: View) {
        // Matching is by view identity against the fields found in initViews.
        when (v) {
            nameText -> {
                // The last argument is the type code that InputResultCallback uses to decide what
                // the confirmed text changes.
                showInputDialog(labelView?.labelName ?: "", R.string.label_edit_attribute_label_name_input_hint, 0)
            }

            widthText -> {
                showInputDialog(
                    labelView?.labelWidth.toString(),
                    R.string.label_edit_attribute_label_width_input_hint, 1
                )
            }

            heightText -> {
                showInputDialog(
                    labelView?.labelHeight.toString(),
                    R.string.label_edit_attribute_label_height_input_hint, 2
                )
            }

            backgroundOperationText -> {
                // The picked image comes back through ImageSelectCallback.onSelected.
                ImageSelectActivity.start(getAttachActivity()!!, ImageSelectCallback())
            }

            deleteBackgroundIcon -> {
                // Removing the bitmap and resetting the button together keeps the label and the
                // button text in agreement.
                labelView?.setBackgroundBitmap(null)
                updateBackgroundButton(false)
            }
        }
    }

    override fun onLabelNameChanged(name: String?) {
        nameText?.text = name
    }

    private fun showInputDialog(
        message: String,
        @StringRes titleId: Int,
        type: Int
    ) {
        // The title string is also used as the hint. Type 0 gets a text keyboard and the size
        // types get a numeric one.
        InputDialog.InputBuilder(getAttachActivity()!!)
            .setTitle(titleId)
            .setMessage(message)
            .setHint(titleId)
            .setInputType(if (type != 0) EditorInfo.TYPE_CLASS_NUMBER else EditorInfo.TYPE_CLASS_TEXT)
            .setListener(InputResultCallback(type))
            .show()
    }

    fun setLabelView(view: LabelView?) {
        labelView = view
    }

    private fun updateBackgroundButton(hasBackground: Boolean) {
        if (hasBackground) {
            backgroundOperationText?.text = getString(R.string.label_edit_attribute_change_background)
            deleteBackgroundIcon?.visibility = View.VISIBLE
        } else {
            backgroundOperationText?.text =
                getString(R.string.label_edit_attribute_select_background)
            // INVISIBLE keeps the icon's space, so the row does not shift when a background is
            // added or removed.
            deleteBackgroundIcon?.visibility = View.INVISIBLE
        }
    }

    private inner class ImageSelectCallback : ImageSelectActivity.ImageSelectListener {
        override fun onSelected(data: List<String>) {
            // The loading dialog covers the decoding, and both exit paths below hide it.
            showDialog(getString(R.string.common_loading))
            lifecycleScope.launch(Dispatchers.IO) {
                // Only the first selected path is used.
                val imagePath = data[0]
                val imageSize = ImageUtils.getSize(imagePath)
                // A width or height of zero means the file could not be read as an image, so the
                // background is left unchanged.
                if (imageSize[0] == 0 || imageSize[1] == 0) {
                    hideDialog()
                    return@launch
                }

                val labelViewWidth = labelView!!.width
                val labelViewHeight = labelView!!.height
                // The whole file is decoded first and then sampled down toward the label view's
                // current size in pixels.
                val bitmap = ImageUtils.compressBySampleSize(BitmapFactory.decodeFile(imagePath), labelViewWidth, labelViewHeight)
                // View updates must run on the main thread, so the result is applied here after
                // decoding.
                withContext(Dispatchers.Main) {
                    hideDialog()
                    labelView?.setBackgroundBitmap(bitmap)
                    updateBackgroundButton(true)
                    getAttachActivity()?.clearControlInfo()
                }
            }
        }
    }

    // type: 0 = label name, 1 = width, 2 = height
    private inner class InputResultCallback(private val type: Int) :
        InputDialog.InputListener {
        /**
         * Blank input is ignored. Type 0 applies the text as the new label name without further
         * checks.
         */
        override fun onConfirm(dialog: BaseDialog?, content: String) {
            if (content.isNotBlank()) {
                if (type == 0) {
                    labelView?.setLabelName(content)
                } else {
                    // Text that is not an integer changes nothing. A value below 10 is refused
                    // with a toast, and larger values are capped at 200, so 250 becomes 200 while
                    // 8 only shows the toast.
                    var sizeValue = content.toIntOrNull()
                    if (sizeValue != null) {
                        if (sizeValue < 10) {
                            toast(R.string.template_create_width_or_height_small)
                            return
                        }
                        if (type == 1) {
                            sizeValue = min(sizeValue, 200)
                            labelView?.setFitWidth(sizeValue)
                        } else if (type == 2) {
                            sizeValue = min(sizeValue, 200)
                            labelView?.setFitHeight(sizeValue)
                        }
                    }
                }
            }
        }
    }

    /**
     * This runs at construction and replaces any arguments with a bundle whose "refresh" flag is
     * true.
     */
    init {
        val bundle = Bundle()
        bundle.putBoolean("refresh", true)
        arguments = bundle
    }
}
