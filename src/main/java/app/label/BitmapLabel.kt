/*
 * Holds an image element whose bitmap comes from the constructor, a base64 JSON field or a file
 * path. Each draw dithers it with threshold and diffusion, and save stores it back as base64.
 */
package app.label

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.ui.widget.LabelView
import org.json.JSONObject

/**
 * 图片元素
 */
class BitmapLabel : ContentLabel {
    /**
     * 是否扩散处理
     */
    var diffusion = false
    /**
     * Used on every draw; neither save nor analysis stores it.
     */
    var threshold = 128

    private var bitmap: Bitmap? = null

    constructor(labelView: LabelView, context: Context) : super(labelView, context) {
    }

    constructor(labelView: LabelView, context: Context, bitmap: Bitmap?) : super(labelView, context) {
        setBitmap(bitmap)
    }

    private fun setBitmap(bitmap: Bitmap?) {
        // A null bitmap changes nothing, leaving the default size and flags.
        bitmap ?: return
        this.bitmap = bitmap
        // Shown at half its pixel size, with aspect ratio locked and content editing disabled.
        contentHeight = bitmap.height / 2f
        contentWidth = bitmap.width / 2f
        equalScaling = true
        canChangeContent = false
    }

    override fun analysis(jsonObject: JSONObject, ratio: Float): LabelElement {
        super.analysis(jsonObject, ratio)
        canChangeContent = false
        this.bitmap = BitmapHelper.decodeBase64Bitmap(jsonObject.optString("bitmap"))
        diffusion = jsonObject.optBoolean("diffusion", false)
        return this
    }

    override fun changeContent(content: String?) {
        super.changeContent(content)
        // The content is treated as a file path; decodeFile returns null if it cannot decode it.
        this.bitmap = BitmapFactory.decodeFile(content)
        invalidateView()
    }

    override fun drawContent(canvas: Canvas) {
        // Dithering runs on every draw; no result is kept.
        BitmapHelper.drawBitmapRect(canvas, BitmapHelper.ditherBitmap(bitmap, threshold, diffusion), contentWidth, contentHeight, contentRect.left, contentRect.top, bitmapPaint)
    }

    override fun save(): JSONObject {
        super.save()
        val bitmap = bitmap
        // Without a bitmap, diffusion is not written either, so a reload reads false.
        if (bitmap != null) {
            jsonObject.put("bitmap", BitmapHelper.encodeToBase64(bitmap))
            jsonObject.put("diffusion", diffusion)
        }
        return jsonObject
    }
}
