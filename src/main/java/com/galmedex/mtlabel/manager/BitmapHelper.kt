/*
 * Converts between views, bitmaps and Base64 text, and reduces images to black-and-white pixels.
 * captureView renders a view onto a white ARGB_8888 bitmap, changing LabelView display settings
 * only around the draw. captureViewAsBase64 passes that bitmap to encodeToBase64, and
 * decodeBase64Bitmap turns its PNG output back into a bitmap. thresholdBitmap and ditherBitmap
 * read every pixel into an IntArray, set each entry to black or a background value, and copy the
 * array into a new bitmap, leaving the input unchanged. The object keeps no state, so its
 * functions can be called in any order.
 */
package com.galmedex.mtlabel.manager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import android.view.View
import com.blankj.utilcode.util.ImageUtils
import com.galmedex.mtlabel.ui.widget.LabelView
import java.io.ByteArrayOutputStream
import timber.log.Timber

object BitmapHelper {
    /**
     * 将Bitmap转为无损压缩的Base64字符串。
     *
     * @param bitmap 要转换的Bitmap
     * @return 该位图的Base64字符串
     */
    fun encodeToBase64(bitmap: Bitmap?): String? {
        if (bitmap == null) {
            return null
        }
        val baos: ByteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless and keeps alpha, so the quality argument 100 has no effect.
        // Base64.DEFAULT wraps the text into lines, and decodeBase64Bitmap accepts them because it
        // decodes with the same flag.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        val bytes: ByteArray = baos.toByteArray()
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    fun captureViewAsBase64(view: View, hideBackground: Boolean): String? =
        encodeToBase64(captureView(view, hideBackground))

    /**
     * 截取视图
     *
     * @param view                   要截取的视图
     * @param hideBackground         截取时是否隐藏LabelView的背景图片
     * @return 对该View的截图
     */
    fun captureView(view: View?, hideBackground: Boolean = false): Bitmap? {
        if (view == null) {
            return null
        }
        var width: Int = view.getWidth()
        var height: Int = view.getHeight()
        // A view that has not been laid out reports 0×0. It is measured with UNSPECIFIED specs so
        // it takes its natural size, then laid out at the origin with that size.
        if (width <= 0 || height <= 0) {
            val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            view.measure(measureSpec, measureSpec)
            width = view.getMeasuredWidth()
            height = view.getMeasuredHeight()
            view.layout(0, 0, width, height)
        }
        // createBitmap needs positive dimensions, so a view that is still empty gives null.
        if (width <= 0 || height <= 0) {
            return null
        }
        //初始化一个原view等宽高的bitmap
        val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        //将原view画到新建的bitmap上
        val canvas: Canvas = Canvas(bitmap)
        // Painting white first makes transparent parts of the view come out white in the capture.
        canvas.drawColor(Color.WHITE)
        val isLabelView = view is LabelView

        // The corner radius is saved so it can be restored after the single draw call.
        var savedCornerRadius = 0f
        if (isLabelView) {
            val lv = view as LabelView
            savedCornerRadius = lv.cornerRadius
            // 隐藏背景图片(LabelView)
            lv.setBackgroundVisible(!hideBackground)
            // 不将选中框内截图保存
            lv.clearSelection(false)
            // 取消圆角设置
            lv.setCornerRadius(0f)
        }
        view.draw(canvas)
        if (isLabelView) {
            val lv = view as LabelView
            // The background is made visible again whatever hideBackground was.
            lv.setBackgroundVisible(true)
            // 还原圆角
            lv.setCornerRadius(savedCornerRadius)
            // With the ruler enabled, only the rectangle at originX, originY (truncated by toInt),
            // of size pixelWidth by pixelHeight, is returned.
            if (lv.isRulerEnabled) {
                return ImageUtils.clip(
                    bitmap,
                    lv.originX.toInt(),
                    lv.originY.toInt(),
                    lv.pixelWidth,
                    lv.pixelHeight
                )
            }
        }

        return bitmap
    }

    fun decodeBase64Bitmap(base64String: String?): Bitmap? {
        if (base64String == null) {
            return null
        }
        if (base64String.isEmpty()) {
            return null
        }
        var bitmap: Bitmap? = null
        // Base64.decode throws on malformed text, and the catch logs it and returns null.
        // decodeByteArray itself returns null for bytes that are not an image.
        try {
            val decodedByte: ByteArray = Base64.decode(base64String, Base64.DEFAULT)
            bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size)
        } catch (t: Exception) {
            Timber.e(t)
        }

        return bitmap
    }

    fun drawBitmapRect(
        canvas: Canvas,
        bitmap: Bitmap?,
        w: Float,
        h: Float,
        x: Float,
        y: Float,
        paint: Paint?
    ) {
        if (bitmap == null) {
            return
        }
        // A null source rect draws the whole bitmap stretched into w by h at x, y, without keeping
        // the aspect ratio.
        val imgRect: RectF = RectF()
        imgRect.left = x
        imgRect.top = y
        imgRect.right = x + w
        imgRect.bottom = y + h
        canvas.drawBitmap(bitmap, null, imgRect, paint)
    }

    fun thresholdBitmap(input: Bitmap?, threshold: Int, transparentBackground: Boolean = true): Bitmap? {
        if (input == null) {
            return null
        }
        // 通过设置threshold来增减色彩
        var threshold: Int =
            if (threshold <= 0 || threshold >= 255) 128 else threshold
        val width: Int = input.getWidth()
        val height: Int = input.getHeight()
        val pixels: IntArray = IntArray(width * height)
        input.getPixels(pixels, 0, width, 0, 0, width, height)
        val bkColor: Int = if (transparentBackground) 0 else Color.WHITE
        for (i in 0 until height) {
            for (j in 0 until width) {
                val idx: Int = i * width + j
                val color: Int = pixels[idx]
                val a: Int = Color.alpha(color)
                val red: Int = Color.red(color)
                val green: Int = Color.green(color)
                // 各通道按阈值二值化，保留原透明度
                val binarized: Int = (if (Color.blue(color) > threshold) 255 else 0) or
                        ((a shl 24) or ((if (red > threshold) 255 else 0) shl 16) or
                                ((if (green > threshold) 255 else 0) shl 8))
                // Only two results count as background: an opaque pixel whose three channels all
                // exceed the threshold (exactly Color.WHITE), or a fully transparent pixel whose
                // channels are all at or below it (0). Every other pixel, including a
                // semi-transparent one, turns black. With threshold 128, opaque (200, 100, 50)
                // gives red 255 and green and blue 0, so it becomes black.
                if (binarized != Color.WHITE && binarized != 0) {
                    pixels[idx] = Color.BLACK
                } else {
                    pixels[idx] = bkColor
                }
            }
        }
        val outputBmp: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        outputBmp.setPixels(pixels, 0, width, 0, 0, width, height)
        return outputBmp
    }

    /**
     * RGB_565 has no alpha, and the canvas is filled white, so transparent areas end up white
     * after the zero-saturation filter removes colour.
     */
    private fun toGrayscale(bmpOriginal: Bitmap): Bitmap {
        val width: Int
        val height: Int
        height = bmpOriginal.getHeight()
        width = bmpOriginal.getWidth()
        val bmpGrayscale: Bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565) //创建一个565的Bitmap
        val paint: Paint = Paint()
        val canvas: Canvas = Canvas(bmpGrayscale)  //创建一个画布
        canvas.drawColor(Color.WHITE) //初始化白色背景
        val cm: ColorMatrix = ColorMatrix()  //去色
        cm.setSaturation(0f) //设置饱和度  将饱和度降低到极致
        paint.colorFilter = ColorMatrixColorFilter(cm)
        //创建一个带有此颜色矩阵的 ColorMatrixColorFilter，并将其设置为要应用的过滤器。
        canvas.drawBitmap(bmpOriginal, 0f, 0f, paint)
        return bmpGrayscale
    }

    /**
     * 使用误差扩散，将bitmap的颜色黑白化
     *
     * @param input      需要处理的bitmap
     * @param threshold  灰度阈值，不小于该值的像素视为白色
     * @param diffuseError   是否将误差扩散到相邻像素
     * @return 黑白化后的bitmap
     */
    fun ditherBitmap(input: Bitmap?, threshold: Int, diffuseError: Boolean): Bitmap? {
        var threshold = threshold
        if (input == null) {
            return null
        }
        // 通过设置threshold来增减色彩
        threshold = if (threshold <= 0 || threshold >= 255) 128 else threshold
        val width = input.width
        val height = input.height
        // calculate each pixel's brightness
        val pixels = IntArray(width * height)
        input.getPixels(pixels, 0, width, 0, 0, width, height)
        val grayScaleData = IntArray(pixels.size)
        for (i in 0 until height) {
            for (j in 0 until width) {
                val idx = i * width + j
                var bright = pixels[idx]
                // A value of exactly 0 is fully transparent black. Treating it as white makes it
                // brighter than any threshold, so it stays transparent in the output.
                if (bright == 0) {
                    bright = Color.WHITE
                }
                // Luminance weights are 0.299 red, 0.587 green and 0.114 blue. Alpha is ignored
                // and the result is truncated, so grey (100, 100, 100) gives 100.
                val bkImageBrightness =
                    ((bright and 0xff) * 0.114 + ((bright shr 8 and 0xff) * 0.587 + (bright shr 16 and 0xff) * 0.299)).toInt()
                grayScaleData[idx] = bkImageBrightness
            }
        }

        // 逐行处理像素
        var err = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                // err is the brightness left over after rounding the pixel. A pixel at or above
                // the threshold becomes transparent and carries brightness minus 255, which is
                // zero or negative. A darker pixel becomes black and carries its full brightness.
                if (grayScaleData[y * width + x] >= threshold) {
                    err = grayScaleData[y * width + x] - 255
                    pixels[y * width + x] = 0 // 白色部分置为透明
                } else {
                    err = grayScaleData[y * width + x]
                    pixels[y * width + x] = Color.BLACK
                }

                // The right, below and below-right neighbours get 3/8, 3/8 and 2/8 of err. They
                // are scanned later, so they are judged on the adjusted values. Integer division
                // truncates toward zero: err 100 adds 37, 37 and 25, and err -55 adds -20. In the
                // last column only the pixel below gets 3/8, and in the last row only the pixel to
                // the right gets 2/8. Adjusted values can leave the 0..255 range.
                if (diffuseError) {
                    if (x < width - 1 && y < height - 1) {
                        grayScaleData[y * width + x + 1] += 3 * err / 8
                        grayScaleData[(y + 1) * width + x] += 3 * err / 8
                        grayScaleData[(y + 1) * width + x + 1] +=
                            2 * err / 8 // 当前像素分成的bright再分给邻居，有右边，下边
                    } else if (x == width - 1 && y < height - 1) {  // 越过边缘
                        grayScaleData[(y + 1) * width + x] += 3 * err / 8
                    } else if (x < width - 1 && y == height - 1) {  // 越过边缘
                        grayScaleData[y * width + x + 1] += 2 * err / 8
                    }
                }
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * 缩放到指定尺寸
     *
     * @param bitmap 原图
     * @param tWidth 目标宽度
     * @param tHeight 目标高度
     * @return 缩放后的bitmap
     */
    fun scaleBitmap(bitmap: Bitmap, tWidth: Int, tHeight: Int): Bitmap {
        // RGB_565 keeps no alpha and the canvas starts white, so transparent source pixels become
        // white. The whole source is stretched to tWidth by tHeight without keeping the aspect
        // ratio.
        val scaleTemp = Bitmap.createBitmap(tWidth, tHeight, Bitmap.Config.RGB_565)
        val canvasTemp = Canvas(scaleTemp)
        canvasTemp.drawColor(Color.WHITE)
        val src = Rect(0, 0, bitmap.width, bitmap.height)
        val dst = Rect(0, 0, tWidth, tHeight)
        canvasTemp.drawBitmap(bitmap, src, dst, null)
        return scaleTemp
    }
}
