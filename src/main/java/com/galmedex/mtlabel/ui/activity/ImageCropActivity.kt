/*
 * Lets the user crop an image file and returns the crop as a PNG in the cache directory. start
 * launches the screen with the file path and maps its result to CropCallback: RESULT_OK with a
 * path goes to onCropSuccess, and RESULT_FIRST_USER goes to onCropError with the message. Any
 * other result, such as a back press, calls neither method. initView decodes the file into
 * CropView, which fits the image into the view and tracks a frame in view coordinates. The right
 * title asks CropView for the framed pixels, saves them and finishes.
 */
package com.galmedex.mtlabel.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.blankj.utilcode.util.ImageUtils
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppActivity
import java.io.File
import kotlin.math.hypot
import kotlin.math.min

/**
 *    desc   : 裁剪图片：拖动裁剪框的左上角或右下角（离手指近的那个），完成后把框内的部分存成 PNG 交回
 */
class ImageCropActivity : AppActivity() {

    companion object {
        private const val EXTRA_IMAGE_PATH = "imagePath"
        private const val EXTRA_CROP_PATH = "cropPath"
        private const val EXTRA_ERROR = "error"

        fun start(activity: BaseActivity, file: File, callback: CropCallback?) {
            val intent = Intent(activity, ImageCropActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_PATH, file.absolutePath)
            activity.startActivityForResult(intent) { resultCode: Int, data: Intent? ->
                val cropPath = data?.getStringExtra(EXTRA_CROP_PATH)
                if (resultCode == Activity.RESULT_OK && cropPath != null) {
                    val cropFile = File(cropPath)
                    callback?.onCropSuccess(Uri.fromFile(cropFile), cropFile.name)
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    callback?.onCropError(data?.getStringExtra(EXTRA_ERROR) ?: "")
                }
            }
        }
    }

    interface CropCallback {
        fun onCropSuccess(fileUri: Uri, fileName: String)

        fun onCropError(details: String)
    }

    private var cropView: CropView? = null

    override fun getLayoutId(): Int = R.layout.image_crop_activity

    override fun initView() {
        val bitmap = BitmapFactory.decodeFile(getString(EXTRA_IMAGE_PATH))
        if (bitmap == null) {
            // A file that cannot be decoded ends the screen at once with the error result, and
            // cropView stays null.
            finishWithError()
            return
        }
        cropView = CropView(this, bitmap).also {
            findViewById<FrameLayout>(R.id.fl_image_crop)?.addView(it)
        }
    }

    override fun onRightClick(view: View) {
        // Before the view has been sized, crop returns null and the tap does nothing.
        val bitmap = cropView?.crop() ?: return
        // The name includes the current time in milliseconds, so successive crops do not overwrite
        // each other.
        val file = File(cacheDir, "crop_" + System.currentTimeMillis() + ".png")
        if (!ImageUtils.save(bitmap, file, Bitmap.CompressFormat.PNG)) {
            finishWithError()
            return
        }
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CROP_PATH, file.absolutePath))
        finish()
    }

    private fun finishWithError() {
        setResult(Activity.RESULT_FIRST_USER, Intent().putExtra(EXTRA_ERROR, getString(R.string.image_crop_fail)))
        finish()
    }

    /**
     * The image fitted into the view, with the crop frame over it (the whole image at first).
     */
    private class CropView(context: Context, private val bitmap: Bitmap) : View(context) {

        private val imageRect = RectF()
        private val cropRect = RectF()
        private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4f
            color = Color.RED
        }
        private var dragTopLeft = true
        private var lastX = 0f
        private var lastY = 0f

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // The smaller of the two ratios fits the whole image inside the view. Example: a
            // 2000x1000 bitmap in a 1000x1000 view scales by 0.5 to 1000x500 and sits centred from
            // y 250 to 750.
            val scale = min(w / bitmap.width.toFloat(), h / bitmap.height.toFloat())
            val dw = bitmap.width * scale
            val dh = bitmap.height * scale
            imageRect.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2)
            // Every resize resets the frame to the whole image, which drops any earlier drag.
            cropRect.set(imageRect)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawBitmap(bitmap, null, imageRect, null)
            canvas.drawRect(cropRect, framePaint)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                // The corner nearer the touch point is chosen once per gesture and followed until
                // the next down.
                MotionEvent.ACTION_DOWN -> dragTopLeft = hypot(event.x - cropRect.left, event.y - cropRect.top) <
                        hypot(event.x - cropRect.right, event.y - cropRect.bottom)
                MotionEvent.ACTION_MOVE -> {
                    // The dragged corner moves by the finger's change since the last event. It is
                    // kept inside the image and at least 48 px from the opposite edges, so the
                    // frame cannot invert or shrink to nothing.
                    val minSize = 48f
                    if (dragTopLeft) {
                        cropRect.left = (cropRect.left + event.x - lastX).coerceIn(imageRect.left, cropRect.right - minSize)
                        cropRect.top = (cropRect.top + event.y - lastY).coerceIn(imageRect.top, cropRect.bottom - minSize)
                    } else {
                        cropRect.right = (cropRect.right + event.x - lastX).coerceIn(cropRect.left + minSize, imageRect.right)
                        cropRect.bottom = (cropRect.bottom + event.y - lastY).coerceIn(cropRect.top + minSize, imageRect.bottom)
                    }
                    invalidate()
                }
            }
            // These are saved on every event, including down, so the first move is measured from
            // where the finger landed.
            lastX = event.x
            lastY = event.y
            return true
        }

        /**
         * The part of the image inside the frame, in the image's own pixels.
         */
        fun crop(): Bitmap? {
            if (imageRect.isEmpty) return null
            // One scale serves both axes because the fit keeps the aspect ratio. Example: a 2000
            // px wide bitmap shown 1000 px wide gives a scale of 2, so a frame starting 100 px in
            // maps to x 200.
            val scale = bitmap.width / imageRect.width()
            val x = ((cropRect.left - imageRect.left) * scale).toInt().coerceIn(0, bitmap.width - 1)
            val y = ((cropRect.top - imageRect.top) * scale).toInt().coerceIn(0, bitmap.height - 1)
            // Width and height are clamped so the rectangle stays inside the bitmap and is at
            // least 1 px, which createBitmap needs.
            val width = (cropRect.width() * scale).toInt().coerceIn(1, bitmap.width - x)
            val height = (cropRect.height() * scale).toInt().coerceIn(1, bitmap.height - y)
            return Bitmap.createBitmap(bitmap, x, y, width, height)
        }
    }
}
