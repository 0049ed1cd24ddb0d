/*
 * Shows and edits the text attributes of one label text element. The base class supplies `item`,
 * `findViewById`, `openActivity` and click routing. `initViews` binds the views, gives the button
 * groups their labels in a fixed order and wires the step buttons. `updateUi` copies the item's
 * font, style, alignment, size and spacing into the views. It also registers callbacks so the size
 * and spacing labels follow later changes, and maps group selections back onto the item. `onClick`
 * opens the font download screen, a font picker built from the font directory, or a tip dialog.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galmedex.base.click.ThrottleClickListener
import com.galmedex.base.click.setOnThrottleClickListener
import app.label.TextElement
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.NumberUtils
import com.blankj.utilcode.util.PathUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.activity.FontActivity
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.mtlabel.ui.dialog.ListDialog
import com.galmedex.mtlabel.widget.ButtonGroup
import java.io.File

/**
 * Open and generic over `TextElement`, so subclasses can reuse this panel for more specific text
 * elements and add their own behaviour.
 */
open class AttributeTextFragment<T : TextElement> : AttributeBaseFragment<T>() {

    private var typefaceText: TextView? = null
    private var textSizeText: TextView? = null
    private var wordSpacingText: TextView? = null
    private var lineSpacingText: TextView? = null

    /**
     * Style positions are 0 bold, 1 italic, 2 underline and 3 strikethrough. Align positions are 0
     * left, 1 center and 2 right. These follow the label order in `initViews`.
     */
    private var styleGroup: ButtonGroup? = null
    private var alignGroup: ButtonGroup? = null


    private var textSizeAddButton: ImageView? = null
    private var textSizeSubButton: ImageView? = null

    private var wordSpacingAddButton: ImageView? = null
    private var wordSpacingSubButton: ImageView? = null

    private var lineSpacingAddButton: ImageView? = null
    private var lineSpacingSubButton: ImageView? = null

    override fun shouldShowGoodsArea(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.edit_attribute_text_fragment
    }


    /**
     * Reads the current `item` into the views and then installs the listeners. When `item` is
     * null, only the group select listeners are installed, and their callbacks do nothing until an
     * item exists.
     */
    override fun updateUi() {
        super.updateUi()
        item?.apply {
            typefaceText?.text = fontType
            styleGroup?.setItemChecked(0, isBold)
            styleGroup?.setItemChecked(1, isItalic)
            styleGroup?.setItemChecked(2, isUnderline)
            styleGroup?.setItemChecked(3, isStrikethrough)
            // Position indexes must follow the left, center, right order given to alignGroup in initViews.
            // Any other alignment shows as left.
            if (alignGroup != null) {
                alignGroup?.selectItem(
                    when (alignType) {
                        TextElement.Align.RIGHT -> 2
                        TextElement.Align.CENTER -> 1
                        else -> 0
                    }
                )
            }
            // Two decimal places, so a size of 12.5 shows as 12.50.
            textSizeText?.text = NumberUtils.format(textSize, 2)
            wordSpacingText?.text = NumberUtils.format(wordSpacing, 2)
            lineSpacingText?.text = getLineSpacingMM()

            // Each call registers fresh callback objects on the current item. Size and spacing
            // changes made through the step buttons or elsewhere then reach these labels without
            // another `updateUi`.
            setFontSizeChangeListener(object : TextElement.FontSizeListener {
                override fun onFontSizeChanged(fontSize: Float) {
                    textSizeText?.text = NumberUtils.format(fontSize, 2)
                }
            })

            setWordSpacingChangeListener(object : TextElement.WordSpacingListener {
                override fun onWordSpacingChanged(wordSpacing: Float) {
                    wordSpacingText?.text = NumberUtils.format(wordSpacing, 2)
                }
            })

            setLineSpacingChangeListener(object :TextElement.LineSpacingListener{
                @SuppressLint("SetTextI18n")
                override fun onLineSpacingChanged(lineSpacing: Float) {
                  // Unlike the initial text, which comes from `getLineSpacingMM`, this update
                  // formats the raw value passed to the callback.
                  lineSpacingText?.text=NumberUtils.format(lineSpacing, 2)
                }
            })
        }


        // The checked state is passed straight to the matching setter, so unchecking bold calls
        // `setBold(false)`. Positions other than 0 to 3 are ignored.
        styleGroup?.setSelectListener { select: Boolean, position: Int ->
            when (position) {
                0 -> {
                    item?.setBold(select)
                }

                1 -> {
                    item?.setItalic(select)
                }

                2 -> {
                    item?.setUnderline(select)
                }

                3 -> {
                    item?.setStrikethrough(select)
                }
            }
        }
        // Only the position matters here; the select flag is ignored. An unknown position returns
        // early and leaves `alignType` as it was.
        alignGroup?.setSelectListener { _: Boolean, position: Int ->
            item?.alignType =
                when (position) {
                    0 -> {
                        TextElement.Align.LEFT
                    }

                    1 -> {
                        TextElement.Align.CENTER
                    }

                    2 -> {
                        TextElement.Align.RIGHT
                    }

                    else -> return@setSelectListener
                }
        }
    }

    /**
     * Must run before `updateUi`, because `updateUi` only touches the views these fields hold. Any
     * field still null is skipped by the safe calls.
     */
    override fun initViews() {
        super.initViews()

        typefaceText = findViewById(R.id.tv_attribute_text_typeface)
        textSizeText = findViewById(R.id.tv_attribute_text_size)
        wordSpacingText = findViewById(R.id.tv_attribute_word_spacing)
        lineSpacingText = findViewById(R.id.tv_attribute_line_spacing)
        alignGroup = findViewById(R.id.bg_attribute_text_align)
        styleGroup = findViewById(R.id.bg_attribute_text_style)

        textSizeAddButton = findViewById(R.id.iv_attribute_text_size_add)
        textSizeSubButton = findViewById(R.id.iv_attribute_text_size_sub)

        wordSpacingAddButton = findViewById(R.id.iv_attribute_word_spacing_add)
        wordSpacingSubButton = findViewById(R.id.iv_attribute_word_spacing_sub)

        lineSpacingAddButton = findViewById(R.id.iv_attribute_line_spacing_add)
        lineSpacingSubButton = findViewById(R.id.iv_attribute_line_spacing_sub)


        // The order of these strings fixes the position indexes used in `updateUi` and in both
        // select listeners. Reordering them means changing all three places.
        styleGroup?.setTextsByRes(
            R.string.label_edit_attribute_font_style_bold,
            R.string.label_edit_attribute_font_style_italic,
            R.string.label_edit_attribute_font_style_underline,
            R.string.label_edit_attribute_font_style_strikethrough
        )

        alignGroup?.setTextsByRes(
            R.string.label_edit_attribute_text_align_left,
            R.string.label_edit_attribute_text_align_center,
            R.string.label_edit_attribute_text_align_right
        )

        // Each button uses the throttled listener, so rapid taps do not fire every time. Text size
        // steps by 1. The spacing methods take no argument, so their step is decided inside
        // `TextElement`.
        textSizeAddButton?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.addTextSize(1)
                }
            })
        }

        textSizeSubButton?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.lessTextSize(1)
                }
            })
        }

        wordSpacingAddButton?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.addWordSpace()
                }
            })
        }

        wordSpacingSubButton?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.lessWordSpace()
                }
            })
        }

        lineSpacingAddButton?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.addLineSpacing()
                }
            })
        }

        lineSpacingSubButton?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.lessLineSpacing()
                }
            })
        }



        // These ids go through the base class click handling, which calls `onClick` below.
        setOnClickListener(
            R.id.iv_attribute_text_download_font,
            R.id.iv_attribute_text_about,
            R.id.tv_attribute_text_typeface
        )
    }

    @Throttle
    override fun onClick(view: View) {
        super.onClick(view)
        // Only the download, about and typeface ids have branches here.
        when (view.id) {
            R.id.iv_attribute_text_download_font -> {
                openActivity(FontActivity::class.java)
            }

            R.id.tv_attribute_text_typeface -> {
                // A `LinkedHashMap` keeps insertion order, so the default entry is listed first
                // and the fonts follow in `listFiles` order. Two files with the same name but
                // different extensions would share one key, and the later path wins.
                val fontPaths: MutableMap<String, String> = LinkedHashMap()

                fontPaths[getString(R.string.label_edit_attribute_text_font_default)] = ""

                PathUtils.getExternalAppFilesPath()
                // Font name (file name without extension) -> absolute path of each .ttf in the font dir
                val fontFiles =
                    File(TemplateFileManager.getFontDir()).listFiles()?.filter { file -> file.name.endsWith(".ttf") }
                fontFiles?.forEach { file ->
                    fontPaths[FileUtils.getFileNameNoExtension(file.name)] = file.absolutePath
                }
                // Needs the fragment to be attached; the `!!` throws otherwise.
                ListDialog.ListDialogBuilder(
                    getAttachActivity()!!,
                    fontPaths.keys.toList()
                )
                    .setSelection(fontPaths.keys.indexOf(item?.fontType)).setListener { text, _ ->
                        text?.apply {
                            // The chosen display name is passed on, not its path from `fontPaths`.
                            // The label is then read back from the item, so it shows whatever
                            // `fontType` the item ends up storing.
                            item?.changeTextTypeface(this, true)
                            typefaceText?.text = item?.fontType
                        }
                    }.show()
            }

            // Shows the text size change tip from a string resource with only a confirm action,
            // since the cancel action is null.
            R.id.iv_attribute_text_about -> {
                ConfirmDialog.ConfirmDialogBuilder(getAttachActivity()!!)
                    .setMessage(R.string.label_edit_attribute_text_size_change_tips)
                    .setCancel(null)
                    .show()
            }

            else -> {}
        }
    }
}
