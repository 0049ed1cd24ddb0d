/*
 * Draws a barcode-style element whose image comes from the subclass's createBitmap, fed the
 * current text and errorCorrectionLevel. The content getter adds prefix and suffix for NUMBER
 * serialization, or takes Excel text for the view's serialize position. Changing content calls
 * initBitmap, which rebuilds the image, enforces the minimum size, then rebuilds the content,
 * select and stretch rects in that order. goodsBarcodeType is read from and written back to the
 * element's JSON.
 */
package app.label

import android.content.Context
import android.graphics.Bitmap
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.galmedex.mtlabel.ui.widget.LabelView
import org.json.JSONObject

/**
 * 条形码元素
 */
abstract class BarcodeLabel(labelView: LabelView, context: Context) : ContentLabel(labelView, context) {
    var bitmap: Bitmap? = null
    var errorCorrectionLevel = ErrorCorrectionLevel.H//错误等级

    init {
        // Default text, so a new element has something to encode before any content is set.
        originalContent = "12345678"
        super.content = "12345678"
    }

    override fun analysis(jsonObject: JSONObject, ratio: Float): LabelElement {
        super.analysis(jsonObject, ratio)
        // A missing key falls back to NONE, but a present value that names no enum constant makes
        // valueOf throw IllegalArgumentException.
        val typeStr = jsonObject.optString("goodsBarcodeType", GoodsBarcodeType.NONE.name)
            .uppercase()
        goodsBarcodeType = GoodsBarcodeType.valueOf(typeStr)
        return this
    }

    override fun changeContent(changeContent: String?) {
        super.changeContent(changeContent)
        initBitmap(content)
        invalidateView()
    }

    override fun changeSerializeContent(serializeContent: String?) {
        if (serializeContent == null) {
            return
        }
        // Excel values also go through the parent's change path; other types only replace the
        // stored text below.
        if (serializeType == SerializeType.EXCEL) {
            super.changeContent(serializeContent)
        }
        content = serializeContent
        // Rebuilds the image without redrawing or resizing the rects.
        updateBitmap(content, false)
    }

    abstract fun createBitmap(content: String?, errorCorrectionLevel: ErrorCorrectionLevel): Bitmap?
    override var content: String
        get() {
            var tempContent = super.content
            if (serializeType == SerializeType.NUMBER) {
                // For example prefix A, stored 12 and suffix B encode A12B.
                tempContent = prefix + tempContent + suffix
            } else if (serializeType == SerializeType.EXCEL) {
                val text = generateExcelSerializeText(labelView.serializePosition)
                // With no Excel text for this position, the raw stored text is used.
                if (text != null) {
                    return text
                }
            }
            return tempContent
        }
        set(content) {
            super.content = content
        }

    fun initBitmap(content: String? = null) {
        //更新图片
        updateBitmap(content, false)
        //内容尺寸不小于最小尺寸
        ensureMinContentSize()
        //初始化内容矩阵
        initContentRectByContentSize()
        //初始化选中矩阵
        initSelectRectByContentRect()
        //初始化拉伸矩阵
        initStretchRect()
    }

    /**
     * 内容宽高不小于最小宽高
     */
    private fun ensureMinContentSize() {
        // Each side is clamped on its own, so only the smaller side may grow.
        contentWidth = if (minWidth > contentWidth) minWidth else contentWidth
        contentHeight = if (minHeight > contentHeight) minHeight else contentHeight
    }

    /**
     * 初始化内容大小
     */
    open fun initContentSize() {
        // Square at a quarter of the label width, e.g. 400 px wide gives 100 by 100.
        contentWidth = labelView.pixelWidth / 4f
        //内容高度和宽度直接一样
        contentHeight = labelView.pixelWidth / 4f
    }

    override fun refreshContent(isRefresh: Boolean) {
        updateBitmap(content, isRefresh)
    }

    /**
     * 更新二维码
     */
    private fun updateBitmap(content: String?, invalidate: Boolean) {
        // A null argument falls back to the getter, so prefix, suffix or Excel text still apply.
        val newContent = content ?: this.content
        bitmap = createBitmap(newContent, errorCorrectionLevel)
        if (invalidate) {
            invalidateView()
        }
    }

    override fun save(): JSONObject {
        // The parent fills the shared jsonObject, which this adds to and returns.
        super.save()
        jsonObject.put("goodsBarcodeType", goodsBarcodeType.name)
        return jsonObject
    }

}
