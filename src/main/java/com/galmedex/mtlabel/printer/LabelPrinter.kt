/*
 * Drives a Bluetooth label printer over a shared connection. fetchPrinterInfo queries the printer
 * on an IO thread and fills the PrinterInfo that getStatus returns, and print turns a PrintModel
 * into a print job. Before sending, print passes the model through prepareLayout, which scales,
 * rotates, repositions and clips each element. It then sends the size, the direction, one BITMAP
 * command per element that is still drawable, and a PRINT count. Every reply comes through
 * sendAndAwaitReply, which installs a one-shot receiver and polls until data arrives or the
 * timeout ends. The paper state read by fetchPrinterInfo later decides whether print waits for a
 * result.
 */
package com.galmedex.mtlabel.printer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ConvertUtils
import com.galmedex.mtlabel.bluetooth.BluetoothPrinterManager
import com.galmedex.mtlabel.bluetooth.DataReceiver
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.tencent.mmkv.MMKV
import kotlin.math.ceil
import kotlin.math.roundToInt
import label.model.PrintModel
import label.model.PrinterInfo
import label.model.PrinterInfo.CommandType
import label.model.PrinterInfo.PaperState
import label.model.PrinterInfo.PaperType
import timber.log.Timber

/**
 * Singleton with a private constructor, so every caller shares one connection handle and one
 * printerStatus.
 */
class LabelPrinter private constructor() {

    private val connection = BluetoothPrinterManager.getInstance()

    /**
     * Status written by readPrinterInfo and read by print when it decides whether to wait for a
     * reply.
     */
    private val printerStatus = PrinterInfo()

    companion object {
        val instance: LabelPrinter by lazy {
            LabelPrinter()
        }
    }

    /**
     * Returns the live object, so later fetchPrinterInfo runs change what callers already hold.
     */
    fun getStatus():PrinterInfo{
        return printerStatus
    }

    /**
     * 获取打印机信息
     * @param callback 读取完成且已登录时回调
     */
    fun fetchPrinterInfo(callback: (() -> Unit)? = null) {
        // The reads run on an IO thread because each one blocks by sleeping until a reply arrives
        // or its timeout runs out.
        ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<Unit>() {

            override fun doInBackground() {
                readPrinterInfo()
            }

            override fun onSuccess(result: Unit) {
                Timber.i("", printerStatus)
                // The callback fires only when a device address was recorded and the user is
                // logged in; with no connected device it is skipped silently.
                if (printerStatus.bluetoothAddress != null && LoginManager.isLoggedIn()) {
                    callback?.invoke()
                }
            }
            private fun readPrinterInfo() {
                Timber.i("")
                // Replies arrive as hex strings: "00" or "12" mean normal paper, no reply within
                // 2000 ms means UNKNOWN, and any other reply means out of paper. UNKNOWN later
                // makes print skip the result wait.
                val paperReply = readReplyWithTimeout(2000)
                printerStatus.paperState = if (paperReply == "00" || paperReply == "12")
                    PaperState.NORMAL
                else if (paperReply == null) {
                    PaperState.UNKNOWN
                } else
                    PaperState.OUT_OF_PAPER
                // The five reads run one after another with 2000 ms each, so a silent printer
                // holds this task for about 10 s.
                val mediaType = readMediaType()
                printerStatus.paperType = if (mediaType == "00")
                    PaperType.CONTINUOUS
                else if (mediaType == "01")
                    PaperType.GAP
                else
                    PaperType.UNKNOWN
                val commandReply = readCommandType()
                printerStatus.commandType =
                    when (commandReply) {
                        "00" -> CommandType.ESC
                        "01" -> CommandType.CPCL
                        "02" -> CommandType.TSPL
                        else -> CommandType.UNKNOWN
                    }
                printerStatus.serialNumber = readSerialNumber()
                // Unlike the hex fields above, the model is the raw reply bytes decoded as text.
                printerStatus.printerModel = readRawReply()
                printerStatus.bluetoothName = connection.device?.name
                printerStatus.bluetoothAddress = connection.device?.address
            }

        })
    }

    /**
     * 打印图片
     * @param printModel PrintModel 标签设置
     * @param callback Function1<Boolean, Unit>? 打印结果
     */
    fun print(printModel: PrintModel, callback: ((Boolean) -> Unit)?) {
        // Locking on the class serializes whole jobs, so the commands and receiver swaps of two
        // concurrent calls do not interleave. The caller's thread blocks for the reply wait or the
        // one-second sleep.
        synchronized(LabelPrinter::class.java) {
            // prepareLayout mutates the given model in place. It swaps the label size for 90/270,
            // rewrites element positions, sizes and bitmaps, and nulls the bitmap of elements that
            // fall off the label.
            val viewLabel = prepareLayout(printModel)

            sendSize(viewLabel.labelWidth, viewLabel.labelHeight)

            sendEmpty()

            /**
             * 反方向打印
             */
            sendDirection(if (viewLabel.reversePaperOut) 0 else 1)

            //发送每个view的bitmap，x,y按printerPixels缩放
            viewLabel.getModels().forEach {
                // Elements that prepareLayout rejected have a null bitmap and send nothing.
                val bitmap = it.bitmap ?: return@forEach
                // Positions are in label units and are scaled to dots; x = 10 with printerPixels =
                // 8 gives 80.
                sendBitmap(it.x.times(viewLabel.printerPixels).roundToInt(), it.y.times(viewLabel.printerPixels).roundToInt(), bitmap)
            }

            sendPrintCount(viewLabel.copies)

            if (callback != null) {
                // The result is awaited only when the paper state is known and the connection is
                // not the default printer. Otherwise the code sleeps one second and reports
                // success without any reply.
                if (printerStatus.paperState!= PaperState.UNKNOWN && !connection.isDefaultPrinter()) {
                    val printReply = readReplyWithTimeout()
                    Timber.i("$printReply")
                    // Only the replies "72", "76" and "16" report failure; a timeout (null) counts
                    // as success.
                    callback.invoke(printReply != "72" && printReply != "76" && printReply != "16")
                }else{
                    Thread.sleep(1000)
                    callback(true)
                }
            }
        }
    }

    private fun prepareLayout(printModel: PrintModel): PrintModel {
        val deviceRotation = printModel.printDirection
        val rawWidth = printModel.labelWidth
        val rawHeight = printModel.labelHeight

        // 预处理旋转角度
        if (deviceRotation == 90 || deviceRotation == 270) {
            // For a sideways device rotation the label's axes swap, so a 40×30 label becomes
            // 30×40.
            printModel.labelWidth = rawHeight
            printModel.labelHeight = rawWidth
        }

        printModel.getModels().forEach {
            var isDrawable = false
            val elementRotation = it.rotation
            var width = it.width
            var height = it.height
            val left = it.x
            val top = it.y
            // Without an explicit center, the element rotates around the middle of its box.
            var pivot = it.center ?: PointF(left + width.div(2), top + height.div(2))
            val view = it
            // Device and element rotations add up modulo 360; device 90 plus element 270 gives 0,
            // so the bitmap is not turned.
            var totalRotation = (deviceRotation + elementRotation) % 360
            // The bitmap is first scaled unrotated to width×height dots, then scaled again with
            // totalRotation applied. If either step yields null, the element keeps its old fields
            // and bitmap untouched.
            var bitmap = it.bitmap

            // The side that is horizontal after the total rotation is rounded up to a whole unit,
            // so width 12.3 at rotation 0 becomes 13.
            if (totalRotation == 90 || totalRotation == 270) {
                height = ceil(height)
            } else {
                width = ceil(width)
            }
            // 先缩放到目标尺寸
            bitmap = rotateAndScale(bitmap, width.times(printModel.printerPixels), height.times(printModel.printerPixels), 0)
                ?: return@forEach
            // 然后执行实际的旋转
            bitmap = rotateAndScale(bitmap, width.times(printModel.printerPixels), height.times(printModel.printerPixels), totalRotation)
                ?: return@forEach
            // Corners of the element's box in the unrotated label, before device rotation is
            // applied.
            var leftTop = PointF(left, top)
            var rightTop = PointF(left + width, top)
            var leftBottom = PointF(left, top + height)
            var rightBottom = PointF(left + width, top + height)

            // The new PointFs assigned below leave these references holding the pre-rotation
            // corners.
            val originalLeftTop = leftTop
            val originalRightTop = rightTop
            val originalLeftBottom = leftBottom
            val originalRightBottom = rightBottom

            when (deviceRotation) {
                0 -> {
                }
                // Maps (x, y) to (rawHeight − y, x), so with rawHeight 30 the point (5, 10) lands
                // at (20, 5). The corners are renamed so leftTop stays the top-left of the mapped
                // box.
                90 -> {
                    pivot = PointF(rawHeight - pivot.y, pivot.x)
                    leftTop = PointF(rawHeight.toFloat() - originalLeftBottom.y, originalLeftBottom.x)
                    rightTop = PointF(rawHeight.toFloat() - originalLeftTop.y, originalLeftTop.x)
                    leftBottom = PointF(rawHeight.toFloat() - originalRightBottom.y, originalRightBottom.x)
                    rightBottom = PointF(rawHeight.toFloat() - originalRightTop.y, originalRightTop.x)
                }
                // Mirrors both axes: (x, y) becomes (rawWidth − x, rawHeight − y).
                180 -> {
                    pivot = PointF(rawWidth - pivot.x, rawHeight - pivot.y)
                    leftTop = PointF(rawWidth.toFloat() - originalRightBottom.x, rawHeight.toFloat() - originalRightBottom.y)
                    rightTop = PointF(rawWidth.toFloat() - originalLeftBottom.x, rawHeight.toFloat() - originalLeftBottom.y)
                    leftBottom = PointF(rawWidth.toFloat() - originalRightTop.x, rawHeight.toFloat() - originalRightTop.y)
                    rightBottom = PointF(rawWidth.toFloat() - originalLeftTop.x, rawHeight.toFloat() - originalLeftTop.y)
                }
                // Maps (x, y) to (y, rawWidth − x).
                270 -> {
                    pivot = PointF(pivot.y, rawWidth - pivot.x)
                    leftTop = PointF(originalRightTop.y, rawWidth.toFloat() - originalRightTop.x)
                    rightTop = PointF(originalRightBottom.y, rawWidth.toFloat() - originalRightBottom.x)
                    leftBottom = PointF(originalLeftTop.y, rawWidth.toFloat() - originalLeftTop.x)
                    rightBottom = PointF(originalLeftBottom.y, rawWidth.toFloat() - originalLeftBottom.x)
                }
            }

            // Corners are turned around the mapped pivot only for quarter-turn element rotations;
            // rightBottom is not needed because only leftTop is used below.
            if (elementRotation == 90 || elementRotation == 270) {

                leftTop = PathAndGeometryUtils.rotatePointAround(pivot, leftTop, elementRotation)
                leftBottom = PathAndGeometryUtils.rotatePointAround(pivot, leftBottom, elementRotation)
                rightTop = PathAndGeometryUtils.rotatePointAround(pivot, rightTop, elementRotation)
            }

            // Chooses which rotated corner becomes the drawing origin; rotations 0 and 180 keep
            // leftTop.
            when (elementRotation) {
                0 -> {
                }
                90 -> {
                    leftTop = leftBottom
                }
                180 -> {
                }
                270 -> {
                    leftTop = rightTop
                }
            }
            // Swaps the sizes so they describe the rotated bitmap that is actually sent.
            if (totalRotation == 90 || totalRotation == 270) {
                width = height.also {
                    height = width
                }
            }

            // Calibration offsets are read from the default MMKV store for every element and
            // default to 0.
            val horizontalOffset = MMKV.defaultMMKV().getFloat("horizontalOffsetValue", 0F)
            val verticalOffset = MMKV.defaultMMKV().getFloat("verticalOffsetValue", 0F)

            if (horizontalOffset != 0F || verticalOffset != 0F) {
                // The offsets are given in unrotated label axes and are turned with the device
                // rotation; at 90 a horizontal offset moves y.
                when (deviceRotation) {
                    0 -> {
                        leftTop.x += horizontalOffset
                        leftTop.y += verticalOffset
                    }
                    90 -> {
                        leftTop.x -= verticalOffset
                        leftTop.y += horizontalOffset
                    }
                    180 -> {
                        leftTop.x -= horizontalOffset
                        leftTop.y -= verticalOffset
                    }
                    270 -> {
                        leftTop.x += verticalOffset
                        leftTop.y -= horizontalOffset
                    }
                }
            }
            // The element is kept only if its rounded box overlaps the label; a box wholly outside
            // ends with a null bitmap.
            if (leftTop.x.roundToInt() < printModel.labelWidth &&
                leftTop.y.roundToInt() < printModel.labelHeight &&
                (leftTop.x + width).roundToInt() > 0 &&
                (leftTop.y + height).roundToInt() > 0
            ) {
                isDrawable = true
                // A box that overlaps but crosses an edge is clipped to the part that lies inside
                // the label.
                if (leftTop.x < 0 || leftTop.y < 0 ||
                    (leftTop.x + width) > printModel.labelWidth ||
                    (leftTop.y + height) > printModel.labelHeight
                ) {
                    // The skipped portion is converted to dots; leftTop.x = −2 with printerPixels
                    // = 8 skips 16 columns.
                    val startX = if (leftTop.x < 0) printModel.printerPixels.times(-leftTop.x).toInt() else 0
                    val startY = if (leftTop.y < 0) printModel.printerPixels.times(-leftTop.y).toInt() else 0
                    // If the right edge fits, the rest of the bitmap is kept; otherwise only the
                    // dots up to the label's right edge are kept.
                    val w = if (leftTop.x + width <= printModel.labelWidth) bitmap.width - startX else printModel.printerPixels.times((printModel.labelWidth - leftTop.x).coerceAtMost(printModel.labelWidth.toFloat())).toInt()
                    val h = if (leftTop.y + height <= printModel.labelHeight) bitmap.height - startY else printModel.printerPixels.times((printModel.labelHeight - leftTop.y).coerceAtMost(printModel.labelHeight.toFloat())).toInt()
                    // An impossible crop rectangle drops the element instead of being passed to
                    // clip.
                    if (startX < 0 || startY < 0 || w <= 0 || h <= 0 || startX + w > bitmap.width || startY + h > bitmap.height) {
                        isDrawable = false
                    } else {
                        bitmap = ImageUtils.clip(bitmap, startX, startY, w, h)
                        // The clipped pixel counts are converted back to label units.
                        width = w.div(printModel.printerPixels)
                        height = h.div(printModel.printerPixels)
                    }
                }
                if (isDrawable) {
                    // The visible part now starts at the label edge, so negative origins are
                    // clamped to 0.
                    view.x = leftTop.x.coerceAtLeast(0f)
                    view.y = leftTop.y.coerceAtLeast(0f)
                    view.width = width
                    view.height = height
                    view.bitmap = bitmap
                }
            }
            if (!isDrawable)
                view.bitmap = null
        }
        return printModel
    }

    private fun sendSize(width: Int, height: Int) {
        // The size is sent in label units as stored in the model, not in dots.
        connection.writeBytes("SIZE ${width}${""}${height}${""}".toByteArray())
    }

    private fun sendEmpty() {
        connection.writeBytes("".toByteArray())
    }

    private fun sendDirection(direction: Int) {
        connection.writeBytes("DIRECTION ${direction},0\r\n".toByteArray())
    }

    private fun sendPrintCount(copies: Int) {
        // The copy count is clamped to 1..999, so 0 prints once and 1500 prints 999.
        val safeCopies = when {
            copies < 1 -> 1
            copies > 999 -> 999
            else -> copies
        }
        connection.writeBytes("PRINT 1,${safeCopies}\r\n".toByteArray())
    }

    /**
     * Packs one bit per pixel, most significant bit first, padding each row to whole bytes; width
     * 20 gives 3 bytes per row. All bits start set, and only pixels whose averaged gray is exactly
     * 0 have their bit cleared, so padding bits stay set.
     */
    private fun encodeBitmap(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val bytesPerRow = (width + 7) / 8
        val totalBytes = bytesPerRow * height
        val encodedData = ByteArray(totalBytes) { 0xFF.toByte() }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                val gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
                // For x = 10, y = 2 and 3 bytes per row, the index is 1 + 6 = 7 and the mask is
                // 0x80 shr 2 = 0x20.
                val byteIndex = x / 8 + y * bytesPerRow

                if (gray == 0) {
                    encodedData[byteIndex] = (encodedData[byteIndex].toInt() xor (0x80 shr (x % 8))).toByte()
                }
            }
        }

        return encodedData
    }
    /**
     * 发送位图到打印机
     * @param x Int 位图x坐标
     * @param y Int 位图y坐标
     * @param bitmap Bitmap 位图
     */
    private fun sendBitmap(x: Int, y: Int, bitmap: Bitmap) {
        // The width is in bytes and matches encodeBitmap's bytesPerRow, so the header agrees with
        // the payload length.
        val width = ((bitmap.width + 7) / 8)
        /**
         * BITMAP 40,12,27,38,1,
         */

        val lengthCommand = "${width},${bitmap.height}"
        val data = "BITMAP ${x},${y},${lengthCommand},1,"

        // The header ends with a comma and the raw bitmap bytes follow as a separate write.
        connection.writeBytes(data.toByteArray())

        connection.writeBytes(encodeBitmap(bitmap))

        connection.writeBytes("".toByteArray())
    }

    /**
     * The last receiver set wins, so only one pending reply can be awaited at a time. Polling in
     * 100 ms steps means a timeout of 10000 gives 100 checks, and a reply is picked up up to 100
     * ms late. If the write fails, the method does not wait and returns null.
     */
    private fun sendAndAwaitReply(command: ByteArray, timeout: Long = 10000): ByteArray? {
        try {
            var container: ByteArray? = null
            connection.setDataReceiver(
                ResponseCallback {
                    container = it
                }
            )

            val written = connection.writeBytes(command)
            Timber.i("", ConvertUtils.bytes2HexString(command))
            if (written) {
                for (step in 0 until timeout / 100) {
                    Thread.sleep(100)
                    // The first non-null chunk ends the wait, and the receiver is cleared; a
                    // callback carrying null keeps the loop going.
                    if (container != null) return container.also { connection.setDataReceiver(null) }
                }
            }
            connection.setDataReceiver(null)

        } catch (e: Exception) {
            Timber.e(e)
        }
        return null
    }

    private fun readReplyString(command: ByteArray, timeout: Long = 10000): String? {
        // A timeout passes null through, which callers treat as an unknown value.
        val reply = sendAndAwaitReply(command, timeout) ?: return null
        val hex = ConvertUtils.bytes2HexString(reply)
        Timber.i("",hex)
        return hex
    }

    private fun readReplyWithTimeout(timeout: Long = 10000): String? {
        return readReplyString(byteArrayOf(), timeout)
    }

    private fun readRawReply(): String? {
        val reply = sendAndAwaitReply(byteArrayOf(), 2000) ?: return null

        return String(reply)
    }

    private fun readSerialNumber(): String? {
        return readReplyString(byteArrayOf(), 2000)
    }

    private fun readMediaType(): String? {
        return readReplyString(byteArrayOf(), 2000)
    }

    private fun readCommandType(): String? {
        return readReplyString(byteArrayOf(), 2000)
    }

    /**
     * Rotates about the bitmap's center, then scales by the target-to-source ratio, so 100×50
     * scaled to 200×100 uses factor 2. createBitmap returns the transformed image, and a null
     * input returns null.
     */
    private fun rotateAndScale(bitmap: Bitmap?, newWidth: Float, newHeight: Float, rotation: Int): Bitmap? {
        if (bitmap == null) return null
        val widthScale = newWidth / bitmap.width
        val heightScale = newHeight / bitmap.height
        val matrix = Matrix()
        if (rotation % 360 != 0) matrix.setRotate(rotation.toFloat(), bitmap.width.div(2).toFloat(), bitmap.height.div(2).toFloat())
        matrix.postScale(widthScale, heightScale)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * Adapts a lambda to DataReceiver so sendAndAwaitReply can capture the reply in a local
     * variable.
     */
    private class ResponseCallback(private val holder: (ByteArray?) -> Unit) : DataReceiver {
        override fun onDataReceived(data: ByteArray?) {
            holder(data)
        }
    }

}
