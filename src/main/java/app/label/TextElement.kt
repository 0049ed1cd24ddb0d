/*
 * Lays out and draws one text element of a label, keeping its wrapped lines, font, spacing, style
 * flags and alignment, and reading and writing them as JSON. Content goes through
 * splitContentLines or changeTexts into multiLineContent. updateMaxLengthContent then picks the
 * widest line, and initContentSize turns that line and the line count into contentWidth and
 * contentHeight. The base class rectangles are sized from those values, and drawContent paints
 * each line. textPaint and fontMetrics are shared by every measuring step. The textSize setter is
 * what fills fontMetrics and textHeight, so it must run before anything measures heights or draws.
 */
package app.label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.text.TextPaint
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.CacheMemoryUtils
import com.blankj.utilcode.util.NumberUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.galmedex.mtlabel.ui.widget.LabelView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import org.json.JSONObject
import timber.log.Timber

open class TextElement : LabelElement {
    /**
     * value is the integer written as SHOW_TYPE by save and read back by analysis.
     */
    enum class Align(val value: Int){
        LEFT(0), RIGHT(1), CENTER(2);

        companion object {
            fun fromValue(value:Int): Align {
                return when(value){
                    1 -> RIGHT
                    2 -> CENTER
                    else -> LEFT
                }
            }
        }
    }

    private var fontSizeChangeListener: FontSizeListener? = null

    interface FontSizeListener {
        fun onFontSizeChanged(fontSize: Float)
    }

    /**
     * Assigned only in the textSize setter; drawContent reads descent from it to place baselines.
     */
    private lateinit var fontMetrics: Paint.FontMetrics
    private var lineSpacingChangeListener: LineSpacingListener? = null
    /**
     * The line with the greatest measured pixel width, not the most characters, since spacing and
     * glyph widths differ.
     */
    private lateinit var maxLengthContent: String
    private var wordSpacingChangeListener: WordSpacingListener? = null

    /**
     * Splits only on "\n", so a "\r" before it stays at the end of the line and is measured with
     * it.
     */
    private val newLineRegex = Regex("\n")

    interface LineSpacingListener {
        fun onLineSpacingChanged(lineSpacing: Float)
    }

    interface WordSpacingListener {
        fun onWordSpacingChanged(wordSpacing: Float)
    }

    private var bold = false
    private var italic = false
    private var strikethrough = false
    /**
     * Height of one line without spacing, descent minus ascent, recomputed whenever textSize
     * changes.
     */
    private var textHeight = 0f
    private var textWidth = 0f
    private var underline = false

    val isBold: Boolean
        get() = bold

    val isItalic: Boolean
        get() = italic

    val isStrikethrough: Boolean
        get() = strikethrough

    val isUnderline: Boolean
        get() = underline

    /**
     * Extra pixels added once for each gap between lines, so n lines get n - 1 gaps.
     */
    var lineSpacing = 0f
        private set

    /**
     * Setting the size refreshes the paint, metrics, minWidth (the width of one CJK glyph) and
     * textHeight, but does not re-wrap; callers follow it with refreshContent or initContentSize.
     */
    var textSize = 0f
        set(value) {
            field = value
            textPaint.textSize = value
            fontMetrics = textPaint.fontMetrics
            minWidth = textPaint.measureText("美")
            textHeight = fontMetrics.descent - fontMetrics.ascent

        }

        get() {
            return field
        }

    /**
     * Rebuilt by clear-and-add on each layout; the copy-on-write list lets a loop over it see a
     * stable snapshot while it is rebuilt.
     */
    private val multiLineContent: MutableList<String> = CopyOnWriteArrayList()

    override var content: String
        set(value) {
            super.content = value
        }
        get() {
            // Blank content shows a hint chosen by goodsBarcodeType while the select rect is
            // shown, otherwise an empty string.
            var contentString = super.content
            if (contentString.isBlank()) {
                contentString = if (showSelectRect) {
                    context.getString(
                        when (goodsBarcodeType) {
                            GoodsBarcodeType.GOODSNAME -> R.string.label_edit_attribute_goods_name_input_hint
                            GoodsBarcodeType.BARCODE -> R.string.label_edit_attribute_goods_barcode_input_hint
                            GoodsBarcodeType.PRICE -> R.string.label_edit_attribute_goods_price_input_hint
                            GoodsBarcodeType.BRAND -> R.string.label_edit_attribute_goods_brand_input_hint
                            GoodsBarcodeType.SUPPLIER -> R.string.label_edit_attribute_goods_supplier_input_hint
                            GoodsBarcodeType.STANDARD -> R.string.label_edit_attribute_goods_standard_input_hint
                            else -> R.string.label_edit_text_content
                        }
                    )
                } else {
                    ""
                }
            }
            // The prefix and suffix are added on every read and never stored, so prefix "No.",
            // content "5" and an empty suffix read as "No.5" while super.content keeps "5".
            if (serializeType == SerializeType.NUMBER) {
                contentString = prefix + contentString + suffix
            }
            return contentString
        }

    private lateinit var currentTypeface: Typeface
    /**
     * Letter spacing in ems, copied into textPaint.letterSpacing; 0.01 is both the default and the
     * floor applyWordSpacing keeps.
     */
    var wordSpacing = 0.01f
        private set

    private lateinit var textPaint: TextPaint

    private var alignTypeValue: Align = Align.LEFT
    var alignType: Align
        get() = alignTypeValue
        set(value) {
            // Re-layout is needed because initContentSize widens contentWidth for non-left
            // alignments.
            alignTypeValue = value
            refreshContent()
        }

    lateinit var fontType: String
        private set

    /**
     * Only values above 0.01 take effect, so stepping down from 0.02 lands at about 0.01 and is
     * ignored, with no listener call; the refresh does not redraw, and callers invalidate
     * themselves.
     */
    private fun applyWordSpacing(wordSpacing: Float) {
        if (wordSpacing > 0.01) {
            this.wordSpacing = wordSpacing
            textPaint.letterSpacing = wordSpacing
            wordSpacingChangeListener?.onWordSpacingChanged(this.wordSpacing)
            refreshContent(false)
        }
    }

    private fun applyLineSpacing(newLineSpacing: Float) {
        // The argument is a multiple of textHeight, and the stored value is the extra part:
        // textHeight 80 and 1.25 give 20 px.
        this.lineSpacing = textHeight * (newLineSpacing - 1)
        initContentSize()
        initSize()
        invalidateView()
    }

    private fun applyTextSize(textSize: Float) {
        // The size is set first so that the re-wrap and the listener see the new metrics.
        this.textSize = textSize
        refreshContent()
        contentSizeChangeLister?.onContentSizeChanged(this)
        fontSizeChangeListener?.onFontSizeChanged(textSize)
    }

    private fun updateMaxLengthContent() {
        // Starting from "" (width 0) leaves "" when the list is empty; the strict > keeps the
        // earlier of two equally wide lines.
        maxLengthContent = ""
        for (content in multiLineContent) {
            if (textPaint.measureText(content) > textPaint.measureText(maxLengthContent)) {
                maxLengthContent = content
            }
        }
    }

    private fun initContent() {
        // Letter spacing goes on the paint before splitting so the widest line is measured with
        // it; textSize is then set so that textHeight exists before initContentSize uses it.
        textPaint.letterSpacing = wordSpacing
        splitContentLines()
        textSize = 65f
        initContentSize()
        // The content width is widened past the measured text by SizeUtils.dp2px(10f).
        contentWidth += SizeUtils.dp2px(10f)
        // Text elements stretch only sideways and may scale unevenly.
        canStretchableBottom = false
        equalScaling = false
    }

    // Cuts every line longer than 30 characters into 15-character pieces
    private fun splitContentLines() {
        multiLineContent.clear()
        for (s in newLineRegex.split(content)) {
            var content = s
            // The loop stops once the rest is 30 characters or fewer, so 40 characters give 15 and
            // 25, and 70 give 15, 15, 15 and 25.
            while (true) {
                if (content.length <= 30) break
                val subContent = content.substring(0, 15)
                multiLineContent.add(subContent)
                content = content.substring(15, content.length)
            }
            multiLineContent.add(content)
        }
        updateMaxLengthContent()
    }

    private fun updateTypeface() {
        // Each call derives the style from the plain currentTypeface, so clearing bold or italic
        // returns to the unstyled face instead of stacking styles.
        val t = if (!bold && italic) {
            Typeface.create(currentTypeface, Typeface.ITALIC)
        } else if (bold && italic) {
            Typeface.create(currentTypeface, Typeface.BOLD_ITALIC)
        } else if (bold) {
            Typeface.create(currentTypeface, Typeface.BOLD)
        } else {
            currentTypeface
        }
        textPaint.setTypeface(t)
    }

    private fun refreshTypeface(isRefreshSize: Boolean) {
        updateTypeface()
        // The typeface is always applied to the paint; re-wrapping is optional because glyph
        // widths may change.
        if (isRefreshSize) {
            refreshContent()
        }
    }

    /**
     * The paint is fully set up before content is assigned and initContent runs, because layout
     * measures with it.
     */
    constructor(labelView: LabelView, context: Context, text: String) : super(
        labelView,
        context
    ) {
        fontType = context.getString(R.string.label_edit_attribute_text_font_default)
        maxLengthContent = ""
        wordSpacing = 0.01f
        // The default face comes from the shared "CacheFonts" memory cache, with Typeface.DEFAULT
        // when nothing is cached under that key.
        currentTypeface =
            CacheMemoryUtils.getInstance("CacheFonts", 256).get("HarmonySans_SC_Medium", Typeface.DEFAULT)

        textPaint = TextPaint()
        textPaint.setTypeface(currentTypeface)

        textPaint.density = context.resources.displayMetrics.density
        textPaint.isAntiAlias = true
        textPaint.color = Color.BLACK

        // originalContent is what save writes as "text", apart from any prefix or suffix the
        // content getter adds.
        this.originalContent = text
        this.content = text

        initContent()
    }

    constructor(
        labelView: LabelView,
        context: Context,
        text: String,
        goodsBarcodeType: GoodsBarcodeType
    ) :
            super(labelView, context) {
        fontType = context.getString(R.string.label_edit_attribute_text_font_default)
        maxLengthContent = ""
        this.wordSpacing = 0.01f
        currentTypeface =
            CacheMemoryUtils.getInstance("CacheFonts", 256).get("HarmonySans_SC_Medium", Typeface.DEFAULT)

        textPaint = TextPaint()
        textPaint.setTypeface(currentTypeface)

        textPaint.density = context.resources.displayMetrics.density
        textPaint.isAntiAlias = true
        textPaint.color = Color.BLACK

        this.originalContent = text
        this.content = text
        // The goods type is set before initContent, so the first layout measures the matching hint
        // when the text is blank.
        this.goodsBarcodeType = goodsBarcodeType
        initContent()
    }

    constructor(labelView: LabelView, context: Context) : super(labelView, context) {
        fontType = context.getString(R.string.label_edit_attribute_text_font_default)
        maxLengthContent = ""
        wordSpacing = 0.01f
        currentTypeface =
            CacheMemoryUtils.getInstance("CacheFonts", 256).get("HarmonySans_SC_Medium", Typeface.DEFAULT)

        textPaint = TextPaint()
        textPaint.setTypeface(currentTypeface)

        textPaint.density = context.resources.displayMetrics.density
        textPaint.isAntiAlias = true
        textPaint.color = Color.BLACK

        // Converts the dp value held in lineSpacing to pixels before the first layout.
        lineSpacing = SizeUtils.dp2px(lineSpacing).toFloat()
        initContent()
    }

    override fun addContentSize() {
        // Steps the size up 3 px at a time and then redraws once.
        applyTextSize(textSize + 3)
        invalidateView()
    }

    fun addLineSpacing() {
        // Turns the pixel spacing into the unit getLineSpacingMM reports and adds 0.1; with
        // proportion 2, printerPixels 8 and 32 px, that is 2.0 + 0.1, which changeLineSpacing
        // turns back into 33.6 px.
        val newLineSpacing = abs(lineSpacing) / labelView.proportion /
                labelView.printerPixels + 0.1f
        changeLineSpacing(newLineSpacing)
        invalidateView()
    }

    fun addTextSize(d: Int) {
        applyTextSize(textSize + d)
        invalidateView()
    }

    fun addWordSpace() {
        applyWordSpacing(wordSpacing + 0.01f)
        invalidateView()
    }

    override fun analysis(jsonObject: JSONObject, scale: Float): LabelElement {
        // The base class restores its own fields first, and textPaint must exist before this runs.
        super.analysis(jsonObject, scale)
        // Stored sizes are divided by scale; the word spacing, in ems, is not. Missing
        // keys give 0.
        textSize = jsonObject.optDouble("TEXT_SIZE", 0.0).toFloat() / scale
        // Sizes were saved in pixels at the old scale, so both are divided by scale; missing keys
        // give 0.
        lineSpacing = jsonObject.optDouble("SPACING", 0.0).toFloat() / scale
        wordSpacing = jsonObject.optDouble("WORD_SPACE", 0.0).toFloat()
        bold = jsonObject.optInt("bold", 0) == 1
        italic = jsonObject.optInt("isItalic", 0) == 1
        underline = jsonObject.optInt("isUnderline", 0) == 1
        strikethrough = jsonObject.optInt("isStrikeThru", 0) == 1
        val alignValue = jsonObject.optInt("SHOW_TYPE", Align.LEFT.value)
        alignTypeValue = Align.fromValue(alignValue)
        fontType = jsonObject.optString(
            "fontType",
            context.getString(R.string.label_edit_attribute_text_font_default)
        )
        val goodsBarcodeTypeString = jsonObject.optString(
            "goodsBarcodeType",
            GoodsBarcodeType.NONE.name
        ).uppercase()
        // valueOf throws IllegalArgumentException for a name that is not a GoodsBarcodeType
        // constant, and nothing here catches it.
        goodsBarcodeType = GoodsBarcodeType.valueOf(goodsBarcodeTypeString)
        canStretchableBottom = false
        equalScaling = false
        textPaint.letterSpacing = wordSpacing
        // Passing false applies the styles to the paint without redrawing while the element is
        // still being restored.
        setUnderline(underline, false)
        setStrikethrough(strikethrough, false)
        changeTextTypeface(fontType, false)
        // The same text goes into both content and originalContent, so a later save writes it back
        // unchanged.
        content = jsonObject.optString("text").also { originalContent = it }
        // The final re-wrap uses the restored size, spacing and typeface together, without
        // redrawing.
        refreshContent(false)
        return this
    }

    /**
     * 改变文本内容
     *
     * @param content 内容
     */
    override fun changeContent(content: String?) {
        // The base class is told first; a null argument keeps the current text but still re-lays
        // out.
        super.changeContent(content)
        if (content != null) {
            this.content = content
        }
        refreshContent()
    }

    /**
     * 改变序列化类型的文本内容
     */
    override fun changeSerializeContent(content: String?) {
        if (content == null) {
            return
        }
        // Only the EXCEL type also passes the text to the base changeContent; the other types
        // update the displayed content alone.
        if (serializeType == SerializeType.EXCEL) {
            super.changeContent(content)
        }
        this.content = content
        // ignoreStretch = true lets the text run to the label edge instead of wrapping at the
        // current select rect width.
        changeTexts(true)
        initContentSize()
        initContentRectByContentSize()
        initSelectRectByContentRect()
        initStretchRect()
    }

    fun changeTextTypeface(typefaceName: String?, isRefreshSize: Boolean) {
        try {
            if (typefaceName == null) {
                return
            }

            val t: Typeface? =
                if (((typefaceName == context.getString(R.string.label_edit_attribute_text_font_default) ||
                                typefaceName == context.getString(R.string.label_edit_attribute_text_font_follow_system)))
                ) {
                    CacheMemoryUtils.getInstance("CacheFonts", 256)
                        .get("HarmonySans_SC_Medium", Typeface.DEFAULT)
                } else {
                    val path: String = TemplateFileManager.getFontFilePath(typefaceName)
                    val fontFile = File(path)
                    // A missing font file keeps the current face, yet fontType still becomes the
                    // requested name.
                    if (fontFile.exists() && fontFile.isFile) {
                        Typeface.createFromFile(fontFile)
                    } else {
                        currentTypeface
                    }
                }
            this.currentTypeface = t!!
            updateTypeface()
            this.fontType = typefaceName
            refreshContent(isRefreshSize)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun changeTexts(ignoreStretch: Boolean = false) {
        try {
            // When ignoring stretch, the width is the room from the select rect's top-left corner,
            // rotated to label coordinates, to the label edge in the direction the text runs, less
            // one stroke.
            val actualWidth = if (ignoreStretch) {
                val selectLeftTopInAbsolute: PointF = if (rotate == 0) {
                    PointF(selectRect.left, selectRect.top)
                } else {
                    PathAndGeometryUtils.rotatePointAround(
                        rotatePoint,
                        PointF(selectRect.left, selectRect.top), rotate
                    )
                }
                val strokeWidth = labelView.toPixels(1f)
                val f = when (rotate) {
                    90 -> {
                        labelView.pixelHeight + labelView.originY - selectLeftTopInAbsolute.y - strokeWidth
                    }

                    180 -> {
                        selectLeftTopInAbsolute.x - labelView.originX - strokeWidth
                    }

                    270 -> {
                        selectLeftTopInAbsolute.y - labelView.originY - strokeWidth
                    }

                    else -> {
                        // With no rotation, pixelWidth 400, originX 20, left 100 and a 2 px stroke
                        // give 318.
                        labelView.pixelWidth + labelView.originX - selectLeftTopInAbsolute.x - strokeWidth
                    }
                }
                // The content and select rects are widened to match, so the wrap and the frame
                // agree.
                contentWidth = f
                contentRect.right = contentRect.left + contentWidth
                selectRect.right = contentRect.right + lineWidth
                f
            } else {
                // Otherwise the width is the select rect plus a half-unit margin, so a line that
                // only just fills the rect is not pushed onto the next line.
                selectRect.width() + labelView.toPixels(0.5f)
            }
            multiLineContent.clear()
            for (s in newLineRegex.split(content)) {
                var remainingText = s
                while (true) {
                    // Greedy wrap: while the rest is too wide, the cut is shortened one character
                    // at a time until it fits or is down to one character.
                    if (textPaint.measureText(remainingText) > actualWidth) {
                        var subContentLength = remainingText.length
                        // A single character wider than the limit is kept whole on its own line.
                        if (subContentLength <= 1) {
                            break
                        } else {
                            while (textPaint.measureText(remainingText, 0, subContentLength) > actualWidth) {
                                subContentLength--
                                if (subContentLength == 1) {
                                    break
                                }
                            }
                            val subContent = remainingText.substring(0, subContentLength)
                            multiLineContent.add(subContent)
                            remainingText = remainingText.substring(subContentLength, remainingText.length)
                            // A last single character ends the loop and is added below, even if it
                            // is too wide.
                            if (remainingText.length == 1) {
                                break
                            }
                        }
                    } else {
                        break
                    }
                }
                multiLineContent.add(remainingText)
            }
            updateMaxLengthContent()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun drawContent(canvas: Canvas) {
        try {
            // Total text height; drawContent recomputes it instead of reading contentHeight.
            val contentHeight =
                textHeight * multiLineContent.size + lineSpacing *
                        (multiLineContent.size - 1)
            val rectHeight = contentRect.height()
            val dh = (rectHeight - contentHeight)
            var top: Float = contentRect.top
            // Text is centred vertically only when the rect is taller than the text by more than
            // 0.3 px.
            if (dh > 0.3) {
                top += (dh / 2)
            }
            for (i in multiLineContent.indices) {
                val spacingY = if (i > 0)
                    lineSpacing * i
                else
                    0f
                val baseline = top + textHeight * (i + 1) - fontMetrics.descent
                if (i > multiLineContent.size || i > multiLineContent.size) {
                    break
                }
                val content: String = multiLineContent[i]
                val width = textPaint.measureText(content)
                // Free room beside the line inside the select rect, never negative; RIGHT shifts
                // the line by the whole gap and CENTER by half of it.
                val gap = (selectRect.width() - width).coerceAtLeast(0f)
                // A gap within 0.3 px of zero is drawn at the left edge whatever the alignment.
                if ((alignType == Align.LEFT) || (gap < 0.3 && gap > -0.3)) {
                    canvas.drawText(
                        content, contentRect.left,
                        baseline + spacingY, textPaint
                    )
                } else if (alignType == Align.RIGHT) {
                    canvas.drawText(
                        content,
                        contentRect.left + gap,
                        baseline + spacingY, textPaint
                    )
                } else if (alignType == Align.CENTER) {
                    canvas.drawText(
                        content,
                        contentRect.left + gap / 2, baseline + spacingY, textPaint
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    fun getLineSpacingMM(): String {
        // Reverses changeLineSpacing's pixel conversion and formats the result to 2 decimal
        // places.
        val lineSpacingMM = abs(lineSpacing) / labelView.proportion /
                labelView.printerPixels
        return NumberUtils.format(lineSpacingMM, 2)
    }

    fun lessLineSpacing() {
        val newLineSpacing = abs(lineSpacing) / labelView.proportion /
                labelView.printerPixels - 0.1f
        // A result below zero is ignored by changeLineSpacing, so the spacing stops at its
        // smallest step.
        changeLineSpacing(newLineSpacing)
        invalidateView()
    }

    fun lessTextSize(d: Int) {
        // Sizes below 10 are not reduced further; the check comes before subtracting, so 11 minus
        // 3 gives 8.
        if (textSize < 10) return
        applyTextSize(textSize - d)
        invalidateView()
    }

    fun lessWordSpace() {
        applyWordSpacing(wordSpacing - 0.01f)
        invalidateView()
    }

    override fun minusContentSize() {
        if (textSize < 10) return
        applyTextSize(textSize - 3)
        invalidateView()
    }

    override fun noticeProportionChange(changeValue: Float) {
        super.noticeProportionChange(changeValue)
        // Going through the textSize setter refreshes the metrics; the lines are not re-wrapped
        // here.
        textSize /= changeValue
        lineSpacing /= changeValue
    }

    override fun notifySelectChange(x: Float, y: Float, updateView: Boolean): Boolean {
        // The base call does not redraw, so the view is invalidated at most once, after the text
        // is re-wrapped to the new select width.
        super.notifySelectChange(x, y, false)
        changeTexts()
        initContentSize()
        initContentRectByContentSize()
        changeSelectRectBottom()
        if (updateView) {
            labelView.invalidate()
        }
        return true
    }

    override fun refreshContent(needRefreshUi: Boolean) {

            // The order matters: wrap, measure, size the content rect, fit the select rect's
            // bottom to it, then place the stretch handles.
            changeTexts()
            initContentSize()
            initContentRectByContentSize()
            changeSelectRectBottom()
            initStretchRect()
            if (needRefreshUi) {
                invalidateView()
            }

    }

    private fun initContentSize() {
        textWidth = textPaint.measureText(maxLengthContent)
        // LEFT uses the widest line; other alignments take at least the select rect's inner width,
        // so textWidth 120, width 200 and lineWidth 2 give 196.
        contentWidth = if (alignType == Align.LEFT) {
            textWidth
        } else {
            textWidth.coerceAtLeast(selectRect.width() - lineWidth * 2)
        }
        // Same formula as drawContent: every line's height plus one spacing per gap.
        contentHeight = textHeight * multiLineContent.size +
                (multiLineContent.size - 1) * lineSpacing
    }

    override fun save(): JSONObject {
        super.save()
        // Sizes are written in current pixels unscaled; analysis divides them by its scale factor.
        jsonObject.put("SPACING", lineSpacing)
        jsonObject.put("WORD_SPACE", wordSpacing)
        jsonObject.put("TEXT_SIZE", textSize)
        // Writes originalContent, not the content getter, so hints, prefix and suffix are never
        // saved.
        jsonObject.put("text", originalContent)
        jsonObject.put("bold", if (bold) 1 else 0)
        jsonObject.put("isItalic", if (italic) 1 else 0)
        jsonObject.put("isUnderline", if (underline) 1 else 0)
        jsonObject.put("isStrikeThru", if (strikethrough) 1 else 0)
        jsonObject.put("fontType", fontType)
        jsonObject.put("SHOW_TYPE", alignType.value)
        jsonObject.put("goodsBarcodeType", goodsBarcodeType.name)
        return jsonObject
    }

    /**
     * Returns this so style setters can be chained.
     */
    fun setBold(bold: Boolean, isRefreshSize: Boolean = true): TextElement {
        this.bold = bold
        refreshTypeface(isRefreshSize)
        return this
    }

    fun setFontSizeChangeListener(listener: FontSizeListener) {
        this.fontSizeChangeListener = listener
    }

    fun setItalic(italic: Boolean, isRefreshSize: Boolean = true): TextElement {
        this.italic = italic
        refreshTypeface(isRefreshSize)
        return this
    }

    fun setLineSpacingChangeListener(listener: LineSpacingListener) {
        this.lineSpacingChangeListener = listener
    }

    fun setStrikethrough(strikethrough: Boolean, isRefreshSize: Boolean = true) {
        this.strikethrough = strikethrough
        textPaint.isStrikeThruText = strikethrough
        // With isRefreshSize false only the paint changes, and the effect appears at the next
        // redraw.
        if (isRefreshSize) {
            invalidateView()
        }
    }

    fun setUnderline(underline: Boolean, isRefreshSize: Boolean = true): TextElement {
        this.underline = underline
        textPaint.isUnderlineText = underline
        if (isRefreshSize) {
            labelView.invalidate()
        }
        return this
    }

    fun setWordSpacingChangeListener(listener: WordSpacingListener) {
        this.wordSpacingChangeListener = listener
    }

    private fun changeLineSpacing(newLineSpacingMM: Float) {
        // Converts the distance to pixels with the view's proportion and printer pixel density.
        val scaledSpacing = newLineSpacingMM * labelView.proportion
        val newLineSpacingPx = scaledSpacing * labelView.printerPixels
        if (newLineSpacingPx >= 0f) {
            // Passes a textHeight multiple that applyLineSpacing turns back into the same pixels,
            // since textHeight × (px / textHeight + 1 − 1) = px; negative values are rejected
            // before that, and the listener gets the unconverted value.
            applyLineSpacing(newLineSpacingPx/textHeight+1)
            lineSpacingChangeListener?.onLineSpacingChanged(newLineSpacingMM)
        }
    }
}
