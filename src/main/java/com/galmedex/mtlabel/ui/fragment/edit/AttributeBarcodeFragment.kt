/*
 * Binds one BarcodeElement to the barcode attribute panel. updateUi copies the element's format
 * name, text size, text position and text alignment into the views, and initViews sends user
 * changes back through the element's change methods. Both button groups turn a selection index
 * into an enum value by a fixed order, so the index mappings in updateUi, the select listeners and
 * the setTextsByRes order must all change together. The text size label follows the size buttons
 * only through the font size listener that updateUi registers on the element.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galmedex.base.click.ThrottleClickListener
import com.galmedex.base.click.setOnThrottleClickListener
import com.google.zxing.BarcodeFormat
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.manager.BarcodeManager
import com.galmedex.mtlabel.ui.dialog.ListDialog
import com.galmedex.mtlabel.widget.ButtonGroup
import app.label.BarcodeElement

/**
 *desc   : 编辑界面 - 条码属性面板
 */
class AttributeBarcodeFragment : AttributeBaseFragment<BarcodeElement>() {

    /**
     * Shows the current barcode format name, and tapping it opens the format picker.
     */
    private var codeModeText: TextView? = null

    private var sizeSubButton: ImageView? = null
    private var sizeAddButton: ImageView? = null
    private var textSizeText: TextView? = null
    private var textPositionGroup: ButtonGroup? = null
    private var textAlignGroup: ButtonGroup? = null

    override fun shouldShowGoodsArea(): Boolean = true

    override fun getLayoutId(): Int = R.layout.edit_attribute_barcode_fragment

    override fun updateUi() {
        super.updateUi()

        // With no bound element nothing is refreshed, so the views keep whatever they last showed.
        item?.let { element ->
            codeModeText?.text = element.barcodeFormat.name
            textSizeText?.text = element.textSize.toString()
            // Indices follow the order given to setTextsByRes in initViews (none, top, bottom), so
            // BUTTON is shown as the bottom option.
            textPositionGroup?.selectItem(
                when (element.textPositionType) {
                    BarcodeElement.TextPosition.NO_TEXT -> {
                        0
                    }

                    BarcodeElement.TextPosition.TOP -> {
                        1
                    }

                    BarcodeElement.TextPosition.BUTTON -> {
                        2
                    }
                }
            )
            // Indices follow the align resource order (left, center, right, tiled), so STRETCHING
            // is shown as the tiled option.
            textAlignGroup?.selectItem(
                when (element.textAlignType) {
                    BarcodeElement.TextAlign.LEFT -> {
                        0
                    }

                    BarcodeElement.TextAlign.CENTER -> {
                        1
                    }

                    BarcodeElement.TextAlign.RIGHT -> {
                        2
                    }

                    BarcodeElement.TextAlign.STRETCHING -> {
                        3
                    }
                }
            )

            // The size buttons never write the label themselves, so this callback is what keeps
            // the label in step after addTextSize or lessTextSize.
            element.setFontSizeChangeListener(object : BarcodeElement.FontSizeListener {
                override fun onTextSizeChanged(textSize: Int) {
                    textSizeText?.text = textSize.toString()
                }
            })
        }
    }

    override fun initViews() {
        super.initViews()
        codeModeText = findViewById(R.id.tv_attribute_barcode_code_mode)
        sizeSubButton = findViewById(R.id.iv_attribute_barcode_size_sub)
        textSizeText = findViewById(R.id.tv_attribute_barcode_text_size)
        sizeAddButton = findViewById(R.id.iv_attribute_barcode_size_add)
        textPositionGroup = findViewById(R.id.bg_attribute_barcode_text_position)
        textAlignGroup = findViewById(R.id.bg_attribute_barcode_text_align)
        textPositionGroup?.setTextsByRes(
            R.string.label_edit_attribute_barcode_text_position_none,
            R.string.label_edit_attribute_barcode_text_position_top,
            R.string.label_edit_attribute_barcode_text_position_bottom
        )
        textAlignGroup?.setTextsByRes(
            R.string.label_edit_attribute_barcode_text_align_left,
            R.string.label_edit_attribute_barcode_text_align_center,
            R.string.label_edit_attribute_barcode_text_align_right,
            R.string.label_edit_attribute_barcode_text_align_tiled,
        )
        codeModeText?.setOnClickListener {
            // Throws if the fragment is not attached to an activity when the label is tapped.
            val activity = getAttachActivity()!!
            // If the current format is not in this list, indexOf gives -1 for the preselected
            // entry.
            val formats = BarcodeManager.oneDimensionalFormatNames
            ListDialog.ListDialogBuilder(activity, formats)
                .setTitle(R.string.label_edit_attribute_barcode_type)
                .setSelection(BarcodeManager.oneDimensionalFormatNames.indexOf(item?.barcodeFormat?.name))
                .setListener { text, _ ->
                    if (text != null) {
                        // BarcodeFormat.valueOf needs the exact enum constant name, so the picker
                        // entries must be BarcodeFormat names or this throws
                        // IllegalArgumentException.
                        item?.changeType(BarcodeFormat.valueOf(text))
                        // Reads the format back from the element instead of using the picked text,
                        // so the label shows what changeType actually stored.
                        codeModeText?.text = item?.barcodeFormat?.name
                    }
                }.show()
        }

        // Size steps change only the element, and the label updates through the font size listener
        // set in updateUi.
        sizeSubButton?.setOnThrottleClickListener(object : ThrottleClickListener() {
            override fun onThrottleClick() {
                item?.lessTextSize()
            }
        })
        sizeAddButton?.setOnThrottleClickListener(object : ThrottleClickListener() {
            override fun onThrottleClick() {
                item?.addTextSize()
            }
        })

        // Indices outside 0..2 return early and leave the element unchanged.
        textPositionGroup?.setSelectListener { _, index ->
            val type = when (index) {
                0 -> {
                    BarcodeElement.TextPosition.NO_TEXT
                }
                1 -> {
                    BarcodeElement.TextPosition.TOP
                }
                2 -> {
                    BarcodeElement.TextPosition.BUTTON
                }
                else -> {
                    return@setSelectListener
                }
            }
            item?.changeTextPosition(type)
        }

        // Same pattern as the position group: indices outside 0..3 are ignored.
        textAlignGroup?.setSelectListener { _, index ->
            val type = when (index) {
                0 -> {
                    BarcodeElement.TextAlign.LEFT
                }
                1 -> {
                    BarcodeElement.TextAlign.CENTER
                }
                2 -> {
                    BarcodeElement.TextAlign.RIGHT
                }
                3 -> {
                    BarcodeElement.TextAlign.STRETCHING
                }
                else -> {
                    return@setSelectListener
                }
            }
            item?.changeTextAlign(type)
        }
    }

    @Throttle
    override fun onClick(view: View) {
        super.onClick(view)
    }
}
