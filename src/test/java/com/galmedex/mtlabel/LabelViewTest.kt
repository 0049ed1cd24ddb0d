/*
 * Exercises LabelView under Robolectric with native graphics. Each test builds a 40 x 30 mm label
 * in a 400 x 300 view and checks one area: saving and loading, drawn pixels, the print image,
 * touch editing, serial numbering and barcode check digits. Saving and loading report through
 * callbacks that arrive later, so tests poll and drain the main looper until the callback has set
 * a result. The utility library is initialised before every test.
 */
package com.galmedex.mtlabel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import app.label.BarcodeElement
import app.label.BitmapLabel
import app.label.DateTimeElement
import app.label.LabelElement
import app.label.LineElement
import app.label.QrCodeElement
import app.label.ShapeContent
import app.label.TableControl
import app.label.TextElement
import com.blankj.utilcode.util.Utils
import com.galmedex.mtlabel.manager.BarcodeManager
import com.galmedex.mtlabel.ui.widget.LabelView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LabelViewTest {

    /**
     * A getter, so the application is looked up on each use rather than captured when the class is
     * built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Utils.init(context)
    }

    /** A 40 x 30 mm label at 8 dots/mm in a 400 x 300 view: 1.25 px per dot, 10 px per mm. */
    private fun labelView() = LabelView(context).apply {
        setLabelSize(40, 30)
        // Laying out by hand gives the view its 400 x 300 size without attaching it to a window.
        layout(0, 0, 400, 300)
    }

    /**
     * Runs the main looper's pending work until the condition holds, so callbacks posted there get
     * delivered. It fails with "timed out" after 20 seconds and sleeps 5 ms between checks so work
     * on other threads can proceed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    private fun touch(view: LabelView, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // The event goes straight to onTouchEvent with the same down and event time and no meta
        // state, bypassing any dispatch.
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * Adds one element of each of eight kinds and sets a distinctive attribute on most of them.
     * The returned order matches the order they were added, and the save test matches loaded
     * elements to this list by index and casts by position.
     */
    private fun everyKind(view: LabelView): List<LabelElement> {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val elements = listOf(
            TextElement(view, context), DateTimeElement(view, context), BarcodeElement(view, context),
            QrCodeElement(view, context), BitmapLabel(view, context, bitmap), LineElement(view, context),
            ShapeContent(view, context), TableControl(view, context),
        ).onEach { view.addControl(it) }
        // attributes are set the way the editor sets them, on elements already on the label
        (elements[0] as TextElement).apply { setBold(true); changeContent("Hello") }
        (elements[1] as DateTimeElement).setCurrentDateFormat("yyyy/MM/dd")
        (elements[2] as BarcodeElement).apply { changeContent("12345678"); changeType(BarcodeFormat.CODE_39) }
        (elements[3] as QrCodeElement).apply { errorCorrectionLevel = ErrorCorrectionLevel.Q; changeContent("label") }
        (elements[5] as LineElement).setLineStyle(LineElement.dashedStyle)
        (elements[6] as ShapeContent).shapeType = ShapeContent.ShapeType.CIRCLE
        (elements[7] as TableControl).addColumn()
        return elements
    }

    @Test
    fun everyKindIsSavedAndLoadedBack() {
        val view = labelView()
        val elements = everyKind(view)
        // The barcode is rotated so the round trip also covers rotation.
        elements[2].changeRotate(90)
        view.setLabelName("shelf")
        val dir = Files.createTempDirectory("labels").toFile()
        var saved: Boolean? = null
        view.saveToDirectory(dir.absolutePath, object : LabelView.SaveListener {
            override fun onSaveStart() {}
            override fun onSaveSuccess() { saved = true }
            override fun onSaveFail() { saved = false }
        })
        waitFor { saved != null }
        assertEquals(true, saved)
        // A successful save is expected to clear the unsaved-changes flag.
        assertFalse(view.hasUnsavedChanges())

        val loaded = labelView()
        var result: LabelView.SaveResult? = null
        // filePath is read from the view that saved; the test relies on the save having set it.
        loaded.loadLabel(view.filePath!!) { result = it }
        waitFor { result != null }
        assertEquals(LabelView.SaveResult.SUCCESS, result)
        assertEquals("shelf", loaded.labelName)
        assertEquals(40, loaded.labelWidth)
        // the editor has drawn the label before it asks (drawing lays out table cells)
        loaded.draw(Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)))
        assertFalse(loaded.hasUnsavedChanges())
        // Sorting by drawIndex is expected to restore the order in which the elements were added,
        // so the class lists can be compared pairwise.
        val back = loaded.controls.sortedBy { it.drawIndex }
        assertEquals(elements.map { it.javaClass }, back.map { it.javaClass })
        elements.zip(back).forEach { (a, b) ->
            assertEquals(a.contentRect, b.contentRect)
            assertEquals(a.rotate, b.rotate)
            assertEquals(a.content, b.content)
            // save() holds every attribute of the element (text style, code type, error level, ...)
            assertEquals(a.save().toString(), b.save().toString())
        }
        assertTrue((back[0] as TextElement).isBold)
        assertEquals(ErrorCorrectionLevel.Q, (back[3] as QrCodeElement).errorCorrectionLevel)
        assertEquals(ShapeContent.ShapeType.CIRCLE, (back[6] as ShapeContent).shapeType)
        // Four columns is the count the test expects after the single addColumn call made in
        // everyKind.
        assertEquals(4, (back[7] as TableControl).getColumns())

        // a file saved before dates had offsets, with its date kept current: the date is today's
        val json = JSONObject(File(view.filePath!!).readText())
        val controls = json.getJSONArray("controls")
        // Only controls carrying a "month" key are treated as dates. Their four offset keys are
        // removed and isUpdateTime is set, as in a file written without offsets.
        for (i in 0 until controls.length()) controls.getJSONObject(i).takeIf { it.has("month") }?.apply {
            listOf("month", "day", "hour", "minute").forEach { remove(it) }
            put("isUpdateTime", true)
        }
        val old = File(dir, "old.json").apply { writeText(json.toString()) }
        val again = labelView()
        result = null
        again.loadLabel(old.path) { result = it }
        waitFor { result != null }
        // The looper clock is advanced two seconds so delayed work posted during loading runs
        // before the content is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The old-format date must show the same text as the freshly made element in everyKind,
        // that is, the current date.
        assertEquals(elements[1].content, again.controls.single { it is DateTimeElement }.content)
    }

    @Test
    fun theBackgroundShowsOnTheLabelButIsNotPrinted() {
        val view = labelView()
        view.setBackgroundBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) })
        val shown = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shown))
        // The 40 x 30 background is black, and the view centre (200, 150) lies inside the label,
        // so black there shows the background is drawn on screen.
        assertEquals(Color.BLACK, shown.getPixel(200, 150))
        // mirrored, the whole label is printed as one image
        view.isMirror = true
        // The !! and single() make the test fail unless exactly one model with a bitmap comes
        // back.
        val printed = view.buildPrintModel(128)!!.getModels().single().bitmap!!
        // White at the centre of the print image shows the black background is left out of
        // printing.
        assertEquals(Color.WHITE, printed.getPixel(printed.width / 2, printed.height / 2))
    }

    @Test
    fun elementsAreDrawnWhereTheyStand() {
        val view = labelView()
        val shape = ShapeContent(view, context)
        view.addControl(shape)
        shape.changeLeftAndTop(100f, 80f)
        // The points checked are inside the outline's left and bottom edges, the shape's centre
        // and a point 10 px left of the shape. Black on the edges and white in the centre show an
        // unfilled outline at the position set.
        view.clearSelection()
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val r = shape.contentRect
        assertEquals(Color.BLACK, bitmap.getPixel(r.left.toInt() + 1, r.centerY().toInt()))
        assertEquals(Color.BLACK, bitmap.getPixel(r.centerX().toInt(), r.bottom.toInt() - 2))
        assertEquals(Color.WHITE, bitmap.getPixel(r.centerX().toInt(), r.centerY().toInt()))
        assertEquals(Color.WHITE, bitmap.getPixel(r.left.toInt() - 10, r.centerY().toInt()))
    }

    @Test
    fun selectMoveRotateAlignDelete() {
        val view = labelView()
        val shape = ShapeContent(view, context)
        view.addControl(shape)
        view.clearSelection()
        assertNull(view.selectedControl)

        // a tap selects, a drag moves by the finger's way, and the label's edge stops it
        val left = shape.contentRect.left
        // A touch 20 px inside the shape's top-left corner lands on the shape and selects it.
        touch(view, MotionEvent.ACTION_DOWN, left + 20, shape.contentRect.top + 20)
        assertSame(shape, view.selectedControl)
        touch(view, MotionEvent.ACTION_MOVE, left + 50, shape.contentRect.top + 20)
        // Dragging 30 px to the right moves the left edge by exactly 30 px.
        assertEquals(left + 30, shape.contentRect.left, 0.01f)
        touch(view, MotionEvent.ACTION_MOVE, left + 900, shape.contentRect.top + 20)
        touch(view, MotionEvent.ACTION_UP, left + 900, shape.contentRect.top + 20)
        // Dragging 900 px right would overshoot the 400 px view, so the selection's right edge is
        // expected to stop at 400.
        assertEquals(400f, shape.selectRect.right, 0.01f)

        shape.changeRotate(90)
        // Rotation is read back through selectedControl, proving the rotated shape is still the
        // selected one.
        assertEquals(90, view.selectedControl!!.rotate)
        shape.changeRotate(0)
        view.centerSelectedHorizontally()
        // The centre targets are half of the 400 px width and half of the 300 px height.
        assertEquals(200f, shape.contentRect.centerX(), 0.5f)
        view.centerSelectedVertically()
        assertEquals(150f, shape.contentRect.centerY(), 0.5f)

        view.duplicateSelected()
        assertEquals(2, view.controls.size)
        // The duplicate becomes the selection and sits toPixels(2f) to the right of the original.
        assertEquals(shape.contentRect.left + view.toPixels(2f), view.selectedControl!!.contentRect.left, 0.01f)
        view.toggleSelectAll()
        view.deleteSelected()
        assertTrue(view.controls.isEmpty())
    }

    @Test
    fun dragOnTheHandleStretchesKeepingTheRatio() {
        val view = labelView()
        val qr = QrCodeElement(view, context)
        view.addControl(qr)
        val size = qr.contentWidth
        val handle = qr.stretchRightRect
        // The handle's centre is used so the touch hits the stretch handle rather than the body.
        touch(view, MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY())
        touch(view, MotionEvent.ACTION_MOVE, handle.centerX() + 40, handle.centerY())
        touch(view, MotionEvent.ACTION_UP, handle.centerX() + 40, handle.centerY())
        // Moving the handle 40 px right widens the code by 40 px, and the height follows so the
        // code stays square.
        assertEquals(size + 40, qr.contentWidth, 0.01f)
        assertEquals(qr.contentWidth, qr.contentHeight, 0.01f)
    }

    @Test
    fun serialNumbersCountWithPrefixSuffixAndIncrement() {
        val view = labelView()
        val text = TextElement(view, context, "007")
        view.addControl(text)
        text.serializeType = LabelElement.SerializeType.NUMBER
        text.prefix = "A-"
        text.suffix = "-B"
        text.incrementValue = 2
        // Counting from "007" with increment 2, position 3 gives 7 + (3 - 1) * 2 = 11. It is shown
        // as "011", keeping the three-digit width, between the prefix and suffix.
        view.applySerializePosition(3, false)
        assertEquals("A-011-B", text.content)
        // Position 1 gives back the starting value.
        view.applySerializePosition(1, false)
        assertEquals("A-007-B", text.content)
    }

    @Test
    fun barcodeCheckDigits() {
        // These are GS1 mod-10 check digits for lengths 13, 8 and 12. For "9638507", weights
        // 3,1,3,... from the left give 27+6+9+8+15+0+21 = 86, and 90 - 86 = 4. A non-digit input
        // yields null.
        assertEquals("5901234123457", BarcodeManager.appendCheckDigit("590123412345", 13))
        assertEquals("96385074", BarcodeManager.appendCheckDigit("9638507", 8))
        assertEquals("036000291452", BarcodeManager.appendCheckDigit("03600029145", 12))
        assertNull(BarcodeManager.appendCheckDigit("59012341234x", 13))
    }
}
