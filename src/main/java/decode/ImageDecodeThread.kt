package decode

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.io.File

/**
 *    desc   : 解析图片文件中的条码或二维码（ZXing），结果回到主线程
 */
class ImageDecodeThread(private val imagePath: String, private val listener: OnImageDecodeListener) : Thread() {

    interface OnImageDecodeListener {
        fun onImageDecodeFinish()

        fun onImageDecodeSuccess(result: Result)

        fun onImageDecodeFail()
    }

    override fun run() {
        val result = try {
            val bitmap = File(imagePath).inputStream().use { BitmapFactory.decodeStream(it) }
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: Exception) {
            null
        }
        Handler(Looper.getMainLooper()).post {
            listener.onImageDecodeFinish()
            if (result != null) listener.onImageDecodeSuccess(result) else listener.onImageDecodeFail()
        }
    }
}
