/*
 * Renders a label's text as a QR code or another ZXing barcode bitmap, drawn stretched to the
 * content size. The chosen format and error correction level determine the bitmap. Switching to or
 * from PDF 417 changes whether scaling keeps the aspect ratio, and resizes the box. Text, level
 * and format round-trip through analysis and save. A 5 mm minimum size is held in pixels and
 * recomputed when the proportion changes.
 */
package app.label

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.BarcodeManager
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.ui.widget.LabelView
import org.json.JSONObject

class QrCodeElement : BarcodeLabel {

    var qrcodeType: BarcodeFormat = BarcodeFormat.QR_CODE

    // 二维码最小尺寸
    private val qrCodeMinSizeMM = 5f

    fun changeType(barcodeFormat: BarcodeFormat) {
        // Only PDF 417 may scale unevenly. The new bitmap is built before qrcodeType is updated,
        // so it uses the argument.
        val equalScale = barcodeFormat != BarcodeFormat.PDF_417
        bitmap = BarcodeManager.createBarcodeBitmap(content, barcodeFormat, errorCorrectionLevel)
        qrcodeType = barcodeFormat

        if (equalScaling != equalScale) {
            equalScaling = equalScale
            // 改变为自适应
            val side = contentWidth.coerceAtMost(contentHeight)
            contentWidth = side
            contentHeight = if (barcodeFormat == BarcodeFormat.PDF_417) minHeight else side

            // 更新内容区域
            initContentRectByContentSize()

            changeSelectRectBottom()
            notifySelectChange(0f, 0.01f, false)
        }

        invalidateView()
    }

    public override fun createBitmap(text: String?, errorLevel: ErrorCorrectionLevel): Bitmap? {
        var content: String? = text
        // Blank text is replaced by a placeholder string so an empty label still shows a code;
        // null is passed on unchanged.
        if (content != null && content.isBlank()) {
            content = context.getString(R.string.label_edit_text_content)
        }
        return BarcodeManager.createBarcodeBitmap(content, qrcodeType, errorCorrectionLevel)
    }

    constructor(labelView: LabelView, context: Context) : super(labelView, context) {
        updateMinSize()
        initContentSize()
        initBitmap()
    }

    constructor(labelView: LabelView, context: Context, text: String) : super(labelView, context) {
        // The text is stored as both original and current content before the bitmap is built from
        // it.
        originalContent = text
        content = text
        updateMinSize()
        initContentSize()
        initBitmap(text)
    }


    override fun analysis(jsonObject: JSONObject, scaleFactor: Float) : LabelElement {
        super.analysis(jsonObject, scaleFactor)


        // Codes 0 to 3 map to L, M, Q and H, matching the ordinal written by save; any other code
        // falls back to L.
        errorCorrectionLevel = when (jsonObject.optInt("ERROR_LEVEL", 0)) {
            0 -> ErrorCorrectionLevel.L
            1 -> ErrorCorrectionLevel.M
            2 -> ErrorCorrectionLevel.Q
            3 -> ErrorCorrectionLevel.H
            else -> ErrorCorrectionLevel.L
        }
        // valueOf throws if the stored name is not a BarcodeFormat constant.
        qrcodeType =
            BarcodeFormat.valueOf(jsonObject.optString("CODE_TYPE", BarcodeFormat.QR_CODE.name))
        originalContent = jsonObject.optString("text")
        content = originalContent

        updateMinSize()

        refreshContent(false)


        return this
    }

    /**
     * Null content is ignored; otherwise the local content is set before the parent handles the
     * change.
     */
    override fun changeContent(content: String?) {
        if (content == null) {
            return
        }
        this.content = content
        super.changeContent(content)
    }

    private fun updateMinSize() {
        // The 5 mm minimum is converted to pixels and used for both width and height.
        minWidth = labelView.toPixels(qrCodeMinSizeMM)
        minHeight = minWidth
    }

    override fun drawContent(canvas: Canvas) {
        // Nothing is drawn until a bitmap exists.
        if (bitmap != null) {
            BitmapHelper.drawBitmapRect(
                canvas,
                bitmap,
                contentWidth,
                contentHeight,
                contentRect.left,
                contentRect.top,
                bitmapPaint
            )
        }
    }

    override fun noticeProportionChange(proportion: Float) {
        super.noticeProportionChange(proportion)
        // Recomputes the pixel minimum after the parent has handled the proportion change.
        updateMinSize()
    }

    override fun save(): JSONObject {
        super.save()
        jsonObject.put("text", originalContent)
        jsonObject.put("ERROR_LEVEL", errorCorrectionLevel.ordinal)
        // The enum itself is stored, and JSON output writes it as its name, which valueOf in
        // analysis reads back.
        jsonObject.put("CODE_TYPE", qrcodeType)
        return jsonObject
    }

}
