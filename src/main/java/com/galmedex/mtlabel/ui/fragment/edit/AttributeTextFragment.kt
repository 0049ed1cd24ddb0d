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
 * Attribute panel for a text element. It binds typeface, style, alignment, size and spacing
 * controls to item.
 */
open class AttributeTextFragment<T : TextElement> : AttributeBaseFragment<T>() {

    private var p1: TextView? = null
    private var q1: TextView? = null
    private var r1: TextView? = null
    private var s1: TextView? = null

    private var t1: ButtonGroup? = null
    private var u1: ButtonGroup? = null


    private var v1: ImageView? = null
    private var w1: ImageView? = null

    private var x1: ImageView? = null
    private var y1: ImageView? = null

    private var z1: ImageView? = null
    private var A1: ImageView? = null

    override fun shouldShowGoodsArea(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.edit_attribute_text_fragment
    }


    override fun updateUi() {
        super.updateUi()
        // With no item, the fields keep their previous text and no listeners are attached.
        item?.apply {
            p1?.text = fontType
            t1?.setItemChecked(0, isBold)
            t1?.setItemChecked(1, isItalic)
            t1?.setItemChecked(2, isUnderline)
            t1?.setItemChecked(3, isStrikethrough)
            // Position indexes must follow the left, center, right order given to u1 in initViews.
            // Any other alignment shows as left.
            if (u1 != null) {
                u1?.selectItem(
                    when (alignType) {
                        TextElement.Align.RIGHT -> 2
                        TextElement.Align.CENTER -> 1
                        else -> 0
                    }
                )
            }
            q1?.text = NumberUtils.format(textSize, 2)
            r1?.text = NumberUtils.format(wordSpacing, 2)
            s1?.text = getLineSpacingMM()

            // These listeners keep the displayed values in step when the element changes its own
            // size or spacing. They are registered again on every updateUi call.
            setFontSizeChangeListener(object : TextElement.FontSizeListener {
                override fun onFontSizeChanged(f: Float) {
                    q1?.text = NumberUtils.format(f, 2)
                }
            })

            setWordSpacingChangeListener(object : TextElement.WordSpacingListener {
                override fun onWordSpacingChanged(f: Float) {
                    r1?.text = NumberUtils.format(f, 2)
                }
            })

            setLineSpacingChangeListener(object :TextElement.LineSpacingListener{
                @SuppressLint("SetTextI18n")
                override fun onLineSpacingChanged(f: Float) {
                  s1?.text=NumberUtils.format(f, 2)
                }
            })
        }


        // Positions 0 to 3 follow the bold, italic, underline, strikethrough order set in
        // initViews. Other positions are ignored.
        t1?.setSelectListener { select: Boolean, position: Int ->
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
        // A position outside 0 to 2 leaves the alignment unchanged.
        u1?.setSelectListener { _: Boolean, position: Int ->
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

    override fun initViews() {
        super.initViews()

        p1 = findViewById(R.id.tv_attribute_text_typeface)
        q1 = findViewById(R.id.tv_attribute_text_size)
        r1 = findViewById(R.id.tv_attribute_word_spacing)
        s1 = findViewById(R.id.tv_attribute_line_spacing)
        u1 = findViewById(R.id.bg_attribute_text_align)
        t1 = findViewById(R.id.bg_attribute_text_style)

        v1 = findViewById(R.id.iv_attribute_text_size_add)
        w1 = findViewById(R.id.iv_attribute_text_size_sub)

        x1 = findViewById(R.id.iv_attribute_word_spacing_add)
        y1 = findViewById(R.id.iv_attribute_word_spacing_sub)

        z1 = findViewById(R.id.iv_attribute_line_spacing_add)
        A1 = findViewById(R.id.iv_attribute_line_spacing_sub)


        t1?.setTextsByRes(
            R.string.label_edit_attribute_font_style_bold,
            R.string.label_edit_attribute_font_style_italic,
            R.string.label_edit_attribute_font_style_underline,
            R.string.label_edit_attribute_font_style_strikethrough
        )

        u1?.setTextsByRes(
            R.string.label_edit_attribute_text_align_left,
            R.string.label_edit_attribute_text_align_center,
            R.string.label_edit_attribute_text_align_right
        )

        // Each throttled tap changes the text size by a step of 1.
        v1?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.addTextSize(1)
                }
            })
        }

        w1?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.lessTextSize(1)
                }
            })
        }

        x1?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.addWordSpace()
                }
            })
        }

        y1?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.lessWordSpace()
                }
            })
        }

        z1?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.addLineSpacing()
                }
            })
        }

        A1?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    item?.lessLineSpacing()
                }
            })
        }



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
                // LinkedHashMap keeps insertion order, so the default entry stays first in the
                // dialog. Two files with the same derived name keep the first one's position but
                // the later file's path.
                val list: MutableMap<String, String> = LinkedHashMap()

                // The default font maps to an empty path rather than a file.
                list[getString(R.string.label_edit_attribute_text_font_default)] = ""

                PathUtils.getExternalAppFilesPath()
                // Font name (file name without extension) -> absolute path of each .ttf in the font dir
                val filterList =
                    File(TemplateFileManager.getFontDir()).listFiles()?.filter { file -> file.name.endsWith(".ttf") }
                filterList?.forEach { h ->
                    list[FileUtils.getFileNameNoExtension(h.name)] = h.absolutePath
                }
                ListDialog.ListDialogBuilder(
                    getAttachActivity()!!,
                    list.keys.toList()
                )
                    .setSelection(list.keys.indexOf(item?.fontType)).setListener { text, _ ->
                        text?.apply {
                            // The chosen display name is passed, not the file path. The label is
                            // then read back from item, so it shows whatever fontType the element
                            // ended up with.
                            item?.changeTextTypeface(this, true)
                            p1?.text = item?.fontType
                        }
                    }.show()
            }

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
