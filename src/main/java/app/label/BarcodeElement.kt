/*
 * Renders a label element that shows a linear barcode as a bitmap with its human-readable digits
 * drawn by a TextPaint. Construction and analysis set the content, then run initLayout to size the
 * paint and minimum bounds before the bitmap is built. drawContent then picks a layout from
 * barcodeFormat: EAN-8, EAN-13, UPC-A and UPC-E place digit groups at module offsets under the
 * bars, and other formats draw the whole string above, below or not at all. getBarcodeContent is
 * shared by drawing and bitmap creation, so the bars and the printed digits use the same completed
 * or normalized string. Size and spacing edits change textPaint and invalidate the view, and save
 * and analysis carry the settings through JSON.
 */
package app.label

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import com.blankj.utilcode.util.CacheMemoryUtils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.galmedex.mtlabel.manager.BarcodeManager
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.ui.widget.LabelView
import org.json.JSONObject
import timber.log.Timber

class BarcodeElement @JvmOverloads constructor(
    labelView: LabelView,
    context: Context,
    text: String? = null,
    goodsBarcodeType: LabelElement.GoodsBarcodeType? = null,
) : BarcodeLabel(labelView, context) {

    var barcodeFormat: BarcodeFormat = BarcodeFormat.CODE_128
    private var wordSpacing = 0.01f
    private var textPaint = TextPaint()
    /**
     * The setter refreshes the paint metrics and minHeight on every assignment, including the one
     * made inside configurePaint. minHeight reads barcodeMinHeight and barcodeFormat as they are
     * at that moment, so updateMinSize must run first. Retail formats add the tighter
     * descent-ascent height; for example, a barcodeMinHeight of 30 and a newTextHeight of 20 give
     * 50.
     */
    var textSize = 60
        set(v) {
            field = v
            textPaint.textSize = textSize.toFloat()
            fontMetrics = textPaint.fontMetrics
            textHeight = (fontMetrics.bottom - fontMetrics.top)
            newTextHeight = (fontMetrics.descent - fontMetrics.ascent)
            minHeight = if (barcodeFormat == BarcodeFormat.EAN_8 || barcodeFormat == BarcodeFormat.EAN_13 ||
                barcodeFormat == BarcodeFormat.UPC_A || barcodeFormat == BarcodeFormat.UPC_E
            ) barcodeMinHeight + newTextHeight
            else barcodeMinHeight + textHeight
        }
    private val barcodeMinWidthMM = 10f
    private val barcodeMinHeightMM = 3f
    private var barcodeMinHeight = 0f
    var textPositionType = TextPosition.BUTTON
    var textAlignType = TextAlign.CENTER
    private var textX = 0f
    /**
     * Assigned only by the textSize setter, which configurePaint triggers during init, so it is
     * ready before any draw.
     */
    private lateinit var fontMetrics: Paint.FontMetrics
    /**
     * The full glyph box (bottom - top), reserved by the text band in the TOP and BUTTON layouts.
     */
    private var textHeight = 0f
    /**
     * The tighter ascent-to-descent height, used under retail barcodes where digits overlap the
     * guard area.
     */
    private var newTextHeight = 0f
    private var fontSizeChangeListener: FontSizeListener? = null

    /**
     * With a goodsBarcodeType the format is forced to EAN_13 and initContentSize is skipped.
     * Either way initLayout sets format-dependent sizes before initBitmap runs.
     */
    init {
        if (text != null) {
            originalContent = text
            content = text
        }
        if (goodsBarcodeType == null) {
            initLayout()
            initContentSize()
            initBitmap()
        } else {
            this.goodsBarcodeType = goodsBarcodeType
            barcodeFormat = BarcodeFormat.EAN_13
            initLayout()
            initBitmap()
        }
    }

    /**
     * For retail formats, 10% of contentHeight is treated as guard space for the digits, and the
     * bitmap is shortened only by the amount the text exceeds it. For example, contentHeight 200
     * gives a safeHeight of 20, and a newTextHeight of 30 gives top = 10, so the bars are drawn
     * 190 high.
     */
    override fun drawContent(canvas: Canvas) {
        val savedBitmap = bitmap ?: return
        var top = 0F
        if (barcodeFormat === BarcodeFormat.EAN_8) {
            val safeHeight = contentHeight * 0.1F
            top = if (safeHeight >= newTextHeight) {
                0F
            } else {
                newTextHeight - safeHeight
            }
            Timber.i("字体高度：%f，防护条高度：%f，新的高度：%f", newTextHeight, safeHeight, top)
            BitmapHelper.drawBitmapRect(
                canvas,
                savedBitmap,
                contentWidth,
                contentHeight - top,
                contentRect.left,
                contentRect.top,
                bitmapPaint
            )
            drawEan8Text(canvas)
        } else if (barcodeFormat === BarcodeFormat.EAN_13) {
            val safeHeight = contentHeight * 0.1F
            top = if (safeHeight >= newTextHeight) {
                0F
            } else {
                newTextHeight - safeHeight
            }
            Timber.i("字体高度：%f，防护条高度：%f，新的高度：%f", newTextHeight, safeHeight, top)
            // The width of one digit reserves a left margin for the leading EAN-13 digit, and the
            // bars shift right by the same amount.
            val barcodeTextGroupWidth = textPaint.measureText("6")
            BitmapHelper.drawBitmapRect(
                canvas,
                savedBitmap,
                contentWidth - barcodeTextGroupWidth,
                contentHeight - top,
                contentRect.left + barcodeTextGroupWidth,
                contentRect.top,
                bitmapPaint
            )
            drawEan13Text(canvas, barcodeTextGroupWidth)
        } else if (barcodeFormat === BarcodeFormat.UPC_A || barcodeFormat === BarcodeFormat.UPC_E) {
            val safeHeight = contentHeight * 0.1F
            top = if (safeHeight >= newTextHeight) {
                0F
            } else {
                newTextHeight - safeHeight
            }
            Timber.i("字体高度：%f，防护条高度：%f，新的高度：%f", newTextHeight, safeHeight, top)
            // UPC-A and UPC-E print a digit outside the bars on both sides, so two digit widths
            // are removed from the bar width, while the bars shift right by one.
            val barcodeTextGroupWidth = textPaint.measureText("6")
            BitmapHelper.drawBitmapRect(
                canvas,
                savedBitmap,
                contentWidth - 2 * barcodeTextGroupWidth,
                contentHeight - top,
                contentRect.left + barcodeTextGroupWidth,
                contentRect.top,
                bitmapPaint
            )
            if (barcodeFormat === BarcodeFormat.UPC_A) {
                drawUpcAText(canvas, barcodeTextGroupWidth)
            } else {
                drawUpcEText(canvas, barcodeTextGroupWidth)
            }
        } else {
            if (textPositionType === TextPosition.NO_TEXT) {
                BitmapHelper.drawBitmapRect(
                    canvas,
                    savedBitmap,
                    contentWidth,
                    contentHeight,
                    contentRect.left,
                    contentRect.top,
                    bitmapPaint
                )
            } else {
                // Recomputed on each draw because contentRect can move or resize between draws.
                updateTextX()
                if (textPositionType === TextPosition.TOP) {
                    // For TOP the bars start below a text band of textHeight, and for other
                    // positions the band is left at the bottom.
                    BitmapHelper.drawBitmapRect(
                        canvas,
                        savedBitmap,
                        contentWidth,
                        contentHeight - textHeight,
                        contentRect.left,
                        contentRect.top + textHeight,
                        bitmapPaint
                    )
                    drawTopText(canvas)
                } else {
                    BitmapHelper.drawBitmapRect(
                        canvas,
                        savedBitmap,
                        contentWidth,
                        contentHeight - textHeight,
                        contentRect.left,
                        contentRect.top,
                        bitmapPaint
                    )
                    drawBottomText(canvas)
                }
            }
        }
    }

    // EAN-13 is 95 modules wide; the leading digit sits left of the bars, the two groups under each half
    private fun drawEan13Text(canvas: Canvas, barcodeTextGroupWidth: Float) {
        val number = getBarcodeContent()
        // If the check digit could not be appended, the length test fails and only the bars are
        // drawn.
        if (number.length != 13) return
        val baseline = contentRect.bottom - fontMetrics.descent
        val startX = contentRect.left
        // Digit placement here works from left edges, so the alignment set by applyTextAlign is
        // saved and restored afterward.
        val oldAlign = textPaint.textAlign
        textPaint.textAlign = Paint.Align.LEFT
        // One module is the bar width divided by 95. With 190 px of bars, unit is 2, so the left
        // group starts 10 px past the leading digit and spans 80 px.
        val unit = (contentWidth - barcodeTextGroupWidth) / 95f
        val first = number.substring(0, 1)
        canvas.drawText(first, startX, baseline, textPaint)
        val left = number.substring(1, 7)
        drawSpacedText(canvas, left, startX + barcodeTextGroupWidth + 5 * unit, baseline, 40 * unit)
        val right = number.substring(7, 13)
        drawSpacedText(canvas, right, startX + barcodeTextGroupWidth + 50 * unit, baseline, 42 * unit)
        textPaint.textAlign = oldAlign
    }

    // EAN-8 is 67 modules wide with two groups of four digits
    private fun drawEan8Text(canvas: Canvas) {
        val number = getBarcodeContent()
        if (number.length != 8) return
        val baseline = contentRect.bottom - fontMetrics.descent
        val startX = contentRect.left
        val oldAlign = textPaint.textAlign
        textPaint.textAlign = Paint.Align.LEFT
        // With no leading digit outside the bars, the full contentWidth maps to 67 modules. The
        // groups start at modules 5 and 36 and span 26 and 28 modules.
        val unit = contentWidth / 67f
        val left = number.substring(0, 4)
        drawSpacedText(canvas, left, startX + 5 * unit, baseline, 26 * unit)
        val right = number.substring(4, 8)
        drawSpacedText(canvas, right, startX + 36 * unit, baseline, 28 * unit)
        textPaint.textAlign = oldAlign
    }

    // Spreads the characters so that the text fills the given width
    private fun drawSpacedText(canvas: Canvas, text: String, startX: Float, baseline: Float, width: Float) {
        // The first character sits at startX, the last ends at startX + width using the average
        // character width, and the middle ones are evenly spaced. For "1234" with a textWidth of
        // 40 and a width of 100, charWidth is 10, space is 20, and the x positions are 0, 30, 60
        // and 90.
        val textWidth = textPaint.measureText(text)
        val charWidth = textWidth / text.length
        // With a single character this divides by zero, giving an infinite float. Only index 0 is
        // drawn in that case, so the value is never used.
        val space = (width - textWidth) / (text.length - 1)
        for (i in text.indices) {
            val word = text[i].toString()
            if (i == 0) {
                canvas.drawText(word, startX, baseline, textPaint)
            } else {
                val x = if (i == text.length - 1) {
                    startX + width - charWidth
                } else {
                    startX + (space + charWidth) * i
                }
                canvas.drawText(word, x, baseline, textPaint)
            }
        }
    }

    private fun drawBottomText(canvas: Canvas) {
        // Subtracting fontMetrics.bottom keeps descenders inside contentRect.
        val baseline = contentRect.bottom - fontMetrics.bottom
        if (textAlignType === TextAlign.STRETCHING) {
            // For STRETCHING, textX is contentRect.left, so the text is spread across the full
            // content width.
            drawSpacedText(canvas, getBarcodeContent(), textX, baseline, contentRect.width())
        } else {
            canvas.drawText(getBarcodeContent(), textX, baseline, textPaint)
        }
    }

    private fun drawTopText(canvas: Canvas) {
        // The baseline sits inside the top band of textHeight, directly above the bars drawn below
        // it.
        val baseline = contentRect.top + textHeight - fontMetrics.bottom
        if (textAlignType === TextAlign.STRETCHING) {
            drawSpacedText(canvas, getBarcodeContent(), textX, baseline, contentRect.width())
        } else {
            canvas.drawText(getBarcodeContent(), textX, baseline, textPaint)
        }
    }

    private fun drawUpcAText(canvas: Canvas, barcodeTextGroupWidth: Float) {
        val number = getBarcodeContent()
        // UPC-A has 12 digits. The first and last are drawn outside the bars, and two five-digit
        // groups use the same 95-module offsets as EAN-13.
        if (number.length != 12) return
        val baseline = contentRect.bottom - fontMetrics.descent
        val startX = contentRect.left
        val oldAlign = textPaint.textAlign
        textPaint.textAlign = Paint.Align.LEFT
        val unit = (contentWidth - 2 * barcodeTextGroupWidth) / 95f
        val first = number.substring(0, 1)
        canvas.drawText(first, startX, baseline, textPaint)
        val left = number.substring(1, 6)
        drawSpacedText(canvas, left, startX + barcodeTextGroupWidth + 5 * unit, baseline, 40 * unit)
        val right = number.substring(6, 11)
        drawSpacedText(canvas, right, startX + barcodeTextGroupWidth + 50 * unit, baseline, 42 * unit)
        val last = number.substring(11, 12)
        // The last digit starts one digit width before the right edge, in the margin kept free by
        // drawContent.
        canvas.drawText(last, startX + contentWidth - barcodeTextGroupWidth, baseline, textPaint)
        textPaint.textAlign = oldAlign
    }

    private fun drawUpcEText(canvas: Canvas, barcodeTextGroupWidth: Float) {
        val number = getBarcodeContent()
        // UPC-E has 8 digits, with 51 modules across the bars. A single group of six digits starts
        // at module 5 and spans 40 modules, and the first and last digits sit outside the bars.
        if (number.length != 8) return
        val baseline = contentRect.bottom - fontMetrics.descent
        val startX = contentRect.left
        val oldAlign = textPaint.textAlign
        textPaint.textAlign = Paint.Align.LEFT
        val unit = (contentWidth - 2 * barcodeTextGroupWidth) / 51f
        val first = number.substring(0, 1)
        canvas.drawText(first, startX, baseline, textPaint)
        val left = number.substring(1, 7)
        drawSpacedText(canvas, left, startX + barcodeTextGroupWidth + 5 * unit, baseline, 40 * unit)
        val last = number.substring(7, 8)
        canvas.drawText(last, startX + contentWidth - barcodeTextGroupWidth, baseline, textPaint)
        textPaint.textAlign = oldAlign
    }

    /**
     * The defaults allow changeType to preview a format that is not yet assigned. For check-digit
     * formats, a null from appendCheckDigit falls back to the raw text. For other formats, blank
     * content is replaced with a fixed zero string.
     */
    private fun getBarcodeContent(
        rawContent: String = content,
        format: BarcodeFormat = barcodeFormat,
    ): String {
        return when (format) {
            BarcodeFormat.EAN_13 -> BarcodeManager.appendCheckDigit(rawContent, 13) ?: rawContent
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_E ->
                BarcodeManager.appendCheckDigit(rawContent, 8, format == BarcodeFormat.UPC_E) ?: rawContent
            BarcodeFormat.UPC_A -> BarcodeManager.appendCheckDigit(rawContent, 12) ?: rawContent
            BarcodeFormat.ITF -> BarcodeManager.normalizeContent(rawContent)
            else -> rawContent.ifBlank { "00000000" }
        }
    }

    /**
     * updateMinSize must run before configurePaint, because setting textSize there reads
     * barcodeMinHeight.
     */
    private fun initLayout() {
        equalScaling = false
        // Called again after proportion changes, because the pixel values depend on labelView's
        // millimetre scale.
        updateMinSize()
        configurePaint(textSize)
        applyTextAlign()
    }

    private fun updateMinSize() {
        minWidth = labelView.toPixels(barcodeMinWidthMM)
        barcodeMinHeight = labelView.toPixels(barcodeMinHeightMM)
    }

    private fun configurePaint(textSize: Int) {
        // The typeface comes from a named memory cache and falls back to Typeface.DEFAULT when the
        // key is missing.
        textPaint.typeface = CacheMemoryUtils
            .getInstance("CacheFonts", 256)
            .get("HarmonySans_SC_Medium", Typeface.DEFAULT)
        textPaint.isAntiAlias = true
        textPaint.letterSpacing = wordSpacing
        textPaint.color = Color.BLACK
        // Assigning the property runs its setter, which recomputes the metrics and minHeight.
        this.textSize = textSize
    }

    private fun applyTextAlign() {
        when (textAlignType) {
            TextAlign.LEFT, TextAlign.STRETCHING -> textPaint.textAlign = Paint.Align.LEFT
            TextAlign.CENTER -> textPaint.textAlign = Paint.Align.CENTER
            TextAlign.RIGHT -> textPaint.textAlign = Paint.Align.RIGHT
        }
    }

    private fun setTextSizeAndNotify(newTextSize: Int) {
        // Sizes below 9 are rejected, and the listener fires only for accepted sizes. For example,
        // a step from 11 down to 8 is ignored and textSize stays 11.
        if (newTextSize < 9) return
        textSize = newTextSize
        fontSizeChangeListener?.onTextSizeChanged(newTextSize)
    }

    private fun updateTextX() {
        textX = when (textAlignType) {
            TextAlign.LEFT, TextAlign.STRETCHING -> contentRect.left
            TextAlign.CENTER -> ((contentRect.right + contentRect.left) / 2)
            TextAlign.RIGHT -> contentRect.right
        }
    }

    override fun initContentSize() {
        // The default size is half the label's pixel width and a third of its pixel height.
        contentWidth = labelView.pixelWidth / 2f
        contentHeight = labelView.pixelHeight / 3f
    }

    override fun addContentSize() {
        setTextSizeAndNotify(textSize + 3)
        invalidateView()
    }

    override fun minusContentSize() {
        if (textSize < 6) return
        setTextSizeAndNotify(textSize - 3)
        invalidateView()
    }

    override fun noticeProportionChange(proportion: Float) {
        super.noticeProportionChange(proportion)
        updateMinSize()
        // The division truncates toward zero, so a proportion of 1.5 turns 61 into 40.
        textSize = (textSize / proportion).toInt()
    }

    fun addTextSize() {
        setTextSizeAndNotify(textSize + 1)
        invalidateView()
    }

    fun lessTextSize() {
        if (textSize < 6) return
        setTextSizeAndNotify(textSize - 1)
        invalidateView()
    }

    fun addWordSpace() {
        // letterSpacing is in ems, so each step adds a hundredth of the text size between
        // characters.
        wordSpacing += 0.01f
        textPaint.letterSpacing = wordSpacing
        invalidateView()
    }

    fun lessWordSpace() {
        // Spacing can only be lowered while it is above 0.01, which stops the steps near the
        // initial value.
        if (wordSpacing > 0.01) {
            wordSpacing -= 0.01f
            textPaint.letterSpacing = wordSpacing
        }
        invalidateView()
    }

    override fun save(): JSONObject {
        // super.save fills jsonObject first, and these keys add to or overwrite its entries.
        super.save()
        jsonObject.put("IS_ADD_TEXT_SIZE", 0)
        // The unmodified originalContent is stored, not the check-digit-completed string.
        jsonObject.put("text", originalContent)
        // ZXing declares L, M, Q, H in that order, so the ordinal matches the mapping in analysis.
        jsonObject.put("ERROR_LEVEL", errorCorrectionLevel.ordinal)
        jsonObject.put("WORD_SPACE", wordSpacing)
        jsonObject.put("DRAW_TEXT_POSITION", textPositionType.value)
        jsonObject.put("TEXT_STATE", textAlignType.value)
        jsonObject.put("TEXT_SIZE", textSize)
        // The enum is stored as an object, so it is written out by its name, which analysis reads
        // back with valueOf.
        jsonObject.put("type", barcodeFormat)
        return jsonObject
    }

    override fun analysis(elementJson: JSONObject, ratio: Float): LabelElement {
        super.analysis(elementJson, ratio)
        textPositionType = TextPosition.fromValue(elementJson.optInt("DRAW_TEXT_POSITION", TextPosition.BUTTON.value))
        errorCorrectionLevel = when (elementJson.optInt("ERROR_LEVEL", 0)) {
            1 -> ErrorCorrectionLevel.M
            2 -> ErrorCorrectionLevel.Q
            3 -> ErrorCorrectionLevel.H
            else -> ErrorCorrectionLevel.L
        }
        textAlignType = TextAlign.fromValue(elementJson.optInt("TEXT_STATE", TextAlign.CENTER.value))
        // A missing TEXT_SIZE yields 0. The minHeight computed here still uses the old format, and
        // initLayout below recomputes it.
        textSize = (elementJson.optInt("TEXT_SIZE") / ratio).toInt()
        wordSpacing = (elementJson.optDouble("WORD_SPACE", 0.0).toFloat())

        val typeStr = elementJson.optString("type", BarcodeFormat.CODE_128.name)
        // valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat.
        barcodeFormat = BarcodeFormat.valueOf(typeStr)
        val text = elementJson.optString("text")
        originalContent = text
        content = text
        // barcodeFormat must be assigned before this call, because createBitmap encodes with the
        // current format.
        bitmap = createBitmap(content, errorCorrectionLevel)
        initLayout()
        return this
    }

    override fun changeContent(content: String?) {
        if (content == null) return
        // The local content is set before super.changeContent, so any work done there sees the new
        // value.
        this.content = content
        super.changeContent(content)
    }

    override fun createBitmap(content: String?, errorCorrectionLevel: ErrorCorrectionLevel): Bitmap? {
        if (content == null) return null
        // The bars encode the same completed string that the text drawing prints.
        return BarcodeManager.createBarcodeBitmap(
            getBarcodeContent(content),
            barcodeFormat,
            errorCorrectionLevel
        )
    }

    fun changeTextAlign(alignType: TextAlign) {
        textAlignType = alignType
        applyTextAlign()
        invalidateView()
    }

    fun changeTextPosition(textPositionType: TextPosition) {
        this.textPositionType = textPositionType
        invalidateView()
    }

    fun changeType(codeType: BarcodeFormat) {
        // The bitmap is built for codeType before barcodeFormat changes. minHeight is not
        // recomputed here until textSize is next set.
        bitmap = BarcodeManager.createBarcodeBitmap(
            getBarcodeContent(format = codeType),
            codeType,
            errorCorrectionLevel
        )
        barcodeFormat = codeType
        invalidateView()
    }

    interface FontSizeListener {
        fun onTextSizeChanged(textSize: Int)
    }

    fun setFontSizeChangeListener(listener: FontSizeListener) {
        this.fontSizeChangeListener = listener
    }

    enum class TextPosition(val value: Int) {
        BUTTON(1),
        TOP(2),
        NO_TEXT(3);

        companion object {
            /**
             * Unknown stored values fall back to BUTTON.
             */
            fun fromValue(value: Int): TextPosition =
                values().firstOrNull { it.value == value } ?: BUTTON
        }
    }

    enum class TextAlign(val value: Int) {
        LEFT(3),
        RIGHT(4),
        STRETCHING(5),
        CENTER(6);

        companion object {
            /**
             * Unknown stored values fall back to CENTER.
             */
            fun fromValue(value: Int): TextAlign =
                values().firstOrNull { it.value == value } ?: CENTER
        }
    }
}
