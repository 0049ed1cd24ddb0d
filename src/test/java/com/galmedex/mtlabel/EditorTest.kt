package com.galmedex.mtlabel

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.label.BarcodeElement
import app.label.BitmapLabel
import app.label.DateTimeElement
import app.label.LineElement
import app.label.QrCodeElement
import app.label.ShapeContent
import app.label.TableControl
import app.label.TextElement
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.activity.ExcelActivity
import com.galmedex.mtlabel.ui.activity.ImageCropActivity
import com.galmedex.mtlabel.ui.activity.ImageSelectActivity
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.ui.activity.PrintPDFActivity
import com.galmedex.mtlabel.ui.activity.PrintPreviewAllActivity
import com.galmedex.mtlabel.ui.activity.PrintSettingsActivity
import com.galmedex.mtlabel.ui.activity.ScanActivity
import com.galmedex.mtlabel.ui.activity.TemplateCreateActivity
import com.galmedex.mtlabel.ui.adapter.BottomTabAdapter
import com.galmedex.mtlabel.ui.adapter.ExcelAdapter
import com.galmedex.mtlabel.ui.widget.LabelView
import com.google.zxing.BarcodeFormat
import com.hjq.bar.TitleBar
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.awt.image.BufferedImage
import java.io.FileOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class EditorTest {

    @Before
    fun setUp() {
        TestServer.point()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <V : View> Activity.view(id: Int): V = findViewById<V>(id)!!

    private fun Activity.click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** The dialog showing the view [id], once it is up (some are opened after work off the main thread). */
    private fun dialogWith(id: Int): Dialog {
        waitFor { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(id) != null } == true }
        return dialog()
    }

    private fun <V : View> Dialog.view(id: Int): V = findViewById<V>(id)!!

    private fun Dialog.click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** Taps the row of a list dialog that shows [text]. */
    private fun Dialog.pick(text: String) {
        idle()
        val list = view<RecyclerView>(R.id.rv_base_list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_base_list_text)?.text == text }.performClick()
        idle()
    }

    private fun Dialog.input(text: String) {
        view<EditText>(R.id.tv_input_message).setText(text)
        click(R.id.tv_ui_confirm)
    }

    /** Shows a page of the editor's menu through its bottom tab. */
    private fun LabelEditActivity.page(index: Int) {
        view<RecyclerView>(R.id.rv_edit_bottom_tab).getChildAt(index).performClick()
        idle()
    }

    private fun RecyclerView.clickItem(position: Int, childId: Int = View.NO_ID) {
        idle()
        val item = findViewHolderForAdapterPosition(position)!!.itemView
        (if (childId == View.NO_ID) item else item.findViewById<View>(childId)!!).performClick()
        idle()
    }

    /** Taps a button of a ButtonGroup. */
    private fun Activity.select(groupId: Int, index: Int) {
        view<ViewGroup>(groupId).getChildAt(index).performClick()
        idle()
    }

    /** The create screen as Home opens it; returns it and the editor it starts for the new label. */
    private fun create(name: String, width: String, height: String): Pair<TemplateCreateActivity, LabelEditActivity?> {
        val create = Robolectric.buildActivity(TemplateCreateActivity::class.java).setup().get()
        create.view<EditText>(R.id.et_label_name).setText(name)
        create.view<EditText>(R.id.et_label_width).setText(width)
        create.view<EditText>(R.id.et_label_height).setText(height)
        create.click(R.id.tv_create_label)
        val started = shadowOf(create).nextStartedActivityForResult ?: return create to null
        val edit = Robolectric.buildActivity(LabelEditActivity::class.java, started.intent).setup().get()
        idle()
        return create to edit
    }

    private fun newLabel(name: String = "Label"): LabelEditActivity = create(name, "50", "30").second!!

    /** The editor opened on a saved label file, once it has loaded. */
    private fun open(path: String, elements: Int): LabelEditActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LabelEditActivity::class.java).putExtra("filePath", path)
        val edit = Robolectric.buildActivity(LabelEditActivity::class.java, intent).setup().get()
        waitFor { edit.labelView.controls.size == elements }
        return edit
    }

    private fun LabelEditActivity.answer(resultCode: Int, data: Intent) {
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, resultCode, data)
        idle()
    }

    private fun LabelEditActivity.save(): String {
        page(0)
        click(R.id.tv_edit_save)
        waitFor { labelView.filePath != null && !labelView.hasUnsavedChanges() }
        return labelView.filePath!!
    }

    private fun image(width: Int, height: Int): String {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "image_${width}x$height.png")
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        return file.absolutePath
    }

    @Test
    fun insertMenuAddsEveryKindOfElement() {
        val edit = newLabel()
        val kinds = listOf(
            R.id.tv_edit_text to TextElement::class.java, R.id.tv_edit_barcode to BarcodeElement::class.java,
            R.id.tv_edit_qr_code to QrCodeElement::class.java, R.id.tv_edit_line to LineElement::class.java,
            R.id.tv_edit_shape to ShapeContent::class.java, R.id.tv_edit_table to TableControl::class.java,
            R.id.tv_edit_date_time to DateTimeElement::class.java,
        )
        for ((id, kind) in kinds) {
            edit.page(1)
            edit.click(id)
            assertEquals(kind, edit.labelView.controls.last().javaClass)
            assertTrue(edit.labelView.controls.last().selected)
        }

        // an image from the picker, fitted into the label view
        edit.page(1)
        edit.click(R.id.tv_edit_image)
        assertEquals(ImageSelectActivity::class.java.name, shadowOf(edit).peekNextStartedActivityForResult().intent.component!!.className)
        edit.answer(Activity.RESULT_OK, Intent().putStringArrayListExtra("pictures", arrayListOf(image(200, 100))))
        waitFor { edit.labelView.controls.size == 8 }
        assertTrue(edit.labelView.controls.last() is BitmapLabel)

        // a logo from the server's list
        edit.page(1)
        edit.click(R.id.tv_edit_logo)
        val logos = edit.view<RecyclerView>(R.id.rv_logo)
        waitFor { (logos.adapter?.itemCount ?: 0) > 0 }
        val tabs = edit.view<RecyclerView>(R.id.rv_category).adapter as BottomTabAdapter
        logos.clickItem(0)
        waitFor { edit.labelView.controls.size == 9 }
        assertTrue(edit.labelView.controls.last() is BitmapLabel)
        assertEquals(listOf("形状", "符号"), tabs.getData())
    }

    @Test
    fun scannedCodesBecomeElements() {
        val edit = newLabel()
        edit.page(1)
        edit.click(R.id.tv_edit_scan)
        assertEquals(ScanActivity::class.java.name, shadowOf(edit).peekNextStartedActivityForResult().intent.component!!.className)
        edit.answer(Activity.RESULT_OK, Intent().putExtra("text", "https://example.com/a").putExtra("barcodeFormat", BarcodeFormat.QR_CODE))
        dialog().click(R.id.tv_ensure)
        val qr = edit.labelView.controls.last() as QrCodeElement
        assertEquals("https://example.com/a", qr.content)

        // the same scan offered as text
        edit.page(1)
        edit.click(R.id.tv_edit_scan)
        edit.answer(Activity.RESULT_OK, Intent().putExtra("text", "hello").putExtra("barcodeFormat", BarcodeFormat.CODE_128))
        dialog().view<View>(R.id.rb_text).performClick()
        dialog().click(R.id.tv_ensure)
        assertEquals("hello", (edit.labelView.controls.last() as TextElement).content)

        // the goods scan takes goods barcodes only
        edit.page(1)
        edit.click(R.id.tv_edit_goods_scan)
        edit.answer(Activity.RESULT_OK, Intent().putExtra("text", "12345").putExtra("barcodeFormat", BarcodeFormat.CODE_128))
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("12345"))
    }

    @Test
    fun goodsBarcodeBindsItsGoodsToTheLabel() {
        val edit = newLabel()
        edit.page(1)
        edit.click(R.id.tv_edit_text)
        edit.page(1)
        edit.click(R.id.tv_edit_goods_scan)
        edit.answer(Activity.RESULT_OK, Intent().putExtra("text", "6901234567892").putExtra("barcodeFormat", BarcodeFormat.EAN_13))
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_scan_goods_name)?.text == "矿泉水" }
        dialog().click(R.id.tv_ensure)
        assertEquals("6901234567892", edit.labelView.goodsModel!!.barcode)

        // the selected text's panel now offers the goods fields
        val text = edit.labelView.controls.last() as TextElement
        edit.click(R.id.tv_attribute_base_goods_name)
        dialog().pick(edit.getString(R.string.label_edit_attribute_goods_name))
        assertEquals("矿泉水", text.content)
    }

    @Test
    fun attributePanelsChangeTheSelectedElement() {
        val edit = newLabel()
        edit.page(1)
        edit.click(R.id.tv_edit_text)
        val text = edit.labelView.controls.last() as TextElement
        val size = text.textSize
        edit.click(R.id.iv_attribute_text_size_add)
        assertTrue(text.textSize > size)
        edit.select(R.id.bg_attribute_text_align, 1)
        assertEquals(TextElement.Align.CENTER, text.alignType)
        edit.click(R.id.tv_attribute_base_current_content)
        dialog().view<EditText>(R.id.et_content).setText("Hello")
        assertEquals("Hello", text.content)
        dialog().click(R.id.tv_confirm)
        assertFalse(dialog().isShowing)

        edit.page(1)
        edit.click(R.id.tv_edit_line)
        val line = edit.labelView.controls.last() as LineElement
        edit.select(R.id.bg_attribute_line_direction, 1)
        assertEquals(LineElement.verticalDirection, line.lineDirection)

        // the label's own panel: its size, and a width below 10 mm is refused
        edit.click(R.id.label_view)
        edit.page(2)
        edit.click(R.id.tv_attribute_label_width)
        dialog().input("60")
        assertEquals(60, edit.labelView.labelWidth)
        assertEquals(30, edit.labelView.labelHeight)
        edit.click(R.id.tv_attribute_label_height)
        dialog().input("5")
        assertEquals(30, edit.labelView.labelHeight)
        assertEquals(edit.getString(R.string.template_create_width_or_height_small), ShadowToast.getTextOfLatestToast())

        // a background picture: once it is on the label, the loading dialog is gone
        edit.click(R.id.tv_attribute_background_operation)
        edit.answer(Activity.RESULT_OK, Intent().putStringArrayListExtra("pictures", arrayListOf(image(200, 100))))
        waitFor { edit.labelView.backgroundBitmap != null }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.tv_base_loading_message) != null })
    }

    @Test
    fun operateBarActsOnTheSelection() {
        val edit = newLabel()
        edit.page(1)
        edit.click(R.id.tv_edit_barcode)
        val barcode = edit.labelView.controls.single()
        edit.click(R.id.rl_edit_rotation)
        assertEquals(90, barcode.rotate)
        edit.click(R.id.rl_edit_lock)
        assertFalse(barcode.canMove)
        assertEquals(edit.getString(R.string.label_edit_unlock), edit.view<TextView>(R.id.tv_edit_lock).text)
        edit.click(R.id.rl_edit_copy)
        waitFor { edit.labelView.controls.size == 2 }
        edit.click(R.id.rl_edit_delete)
        assertEquals(listOf(barcode), edit.labelView.controls)

        // select all switches to multiple choice; delete then takes every element
        edit.page(1)
        edit.click(R.id.tv_edit_text)
        edit.page(3)
        edit.click(R.id.tv_edit_operation_select_all)
        assertEquals(LabelView.SelectionMode.MULTIPLE, edit.labelView.selectionMode)
        edit.click(R.id.rl_edit_delete)
        assertTrue(edit.labelView.controls.isEmpty())
    }

    @Test
    fun newLabelIsSavedAndOpensAgainTheSame() {
        val (create, edit) = create("Saved", "60", "40")
        edit!!.page(1)
        edit.click(R.id.tv_edit_text)
        edit.click(R.id.tv_attribute_base_current_content)
        dialog().view<EditText>(R.id.et_content).setText("Hello")
        edit.page(1)
        edit.click(R.id.tv_edit_qr_code)
        val path = edit.save()
        assertTrue(path.startsWith(TemplateFileManager.getDefaultTemplateDir()))

        // leaving hands the saved path back through the create screen
        edit.click(R.id.iv_edit_back)
        waitFor { edit.isFinishing }
        shadowOf(create).receiveResult(Intent(create, LabelEditActivity::class.java), shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals(path, shadowOf(create).resultIntent.getStringExtra("filePath"))

        val again = open(path, 2)
        assertEquals("Saved", again.labelView.labelName)
        assertEquals(60, again.labelView.labelWidth)
        assertEquals(40, again.labelView.labelHeight)
        assertEquals("Hello", (again.labelView.controls[0] as TextElement).content)
        assertTrue(again.labelView.controls[1] is QrCodeElement)
        assertEquals(edit.labelView.controls[1].contentRect, again.labelView.controls[1].contentRect)
        assertFalse(again.labelView.hasUnsavedChanges())

        // print goes to the print settings with the label exported
        again.click(R.id.tv_edit_print)
        waitFor { shadowOf(again).peekNextStartedActivity()?.component?.className == PrintSettingsActivity::class.java.name }
    }

    @Test
    fun saveAsPutsACopyInTheChosenFolder() {
        TemplateFileManager.getTemplateSubDir("Shop")
        val edit = newLabel("Original")
        edit.page(1)
        edit.click(R.id.tv_edit_text)
        val first = edit.save()
        edit.page(0)
        edit.click(R.id.tv_edit_save_as)
        dialog().pick("Shop")
        dialog().input("Copy")
        waitFor { edit.labelView.filePath != first && edit.labelView.filePath != null && !edit.labelView.hasUnsavedChanges() }
        val copy = File(edit.labelView.filePath!!)
        assertEquals(File(TemplateFileManager.getTemplateSubDir("Shop")), copy.parentFile)
        assertEquals("Copy", JSONObject(copy.readText()).getString("labelName"))
        assertEquals("Original", JSONObject(File(first).readText()).getString("labelName"))
    }

    @Test
    fun unsavedChangesAreOfferedForSaving() {
        // back: declining leaves without a file
        val edit = newLabel()
        edit.page(1)
        edit.click(R.id.tv_edit_text)
        edit.click(R.id.iv_edit_back)
        dialogWith(R.id.tv_base_message).click(R.id.tv_ui_cancel)
        assertTrue(edit.isFinishing)
        assertNull(edit.labelView.filePath)

        // new label: accepting saves first, then clears
        val next = newLabel()
        next.page(1)
        next.click(R.id.tv_edit_barcode)
        next.page(0)
        next.click(R.id.tv_edit_new)
        dialogWith(R.id.tv_base_message).click(R.id.tv_ui_confirm)
        waitFor { next.labelView.controls.isEmpty() }
        assertTrue(File(next.labelView.filePath!!).readText().contains("barcode"))
        assertFalse(next.isFinishing)
    }

    @Test
    fun numberSeriesAndExcelColumnFillTheText() {
        val edit = newLabel()
        edit.page(1)
        edit.click(R.id.tv_edit_text)
        val serial = edit.labelView.controls.last() as TextElement
        edit.click(R.id.tv_attribute_base_current_content)
        dialog().view<EditText>(R.id.et_content).setText("001")
        edit.select(R.id.bg_attribute_base_data_type, 1)
        edit.click(R.id.ll_attribute_base_prefix)
        dialog().input("N")
        edit.click(R.id.ll_attribute_base_suffix)
        dialog().input("#")
        edit.click(R.id.iv_attribute_base_increment_add)
        assertEquals(2, serial.incrementValue)
        edit.labelView.applySerializePosition(3, true)
        assertEquals("N005#", serial.content)

        // a real workbook in the files folder, picked through the Excel screen
        val xlsx = File(TemplateFileManager.getXlsDir(), "goods.xlsx")
        XSSFWorkbook().use { book ->
            val sheet = book.createSheet("Goods")
            listOf(listOf("name", "price"), listOf("apple", "5"), listOf("pear", "3")).forEachIndexed { r, row ->
                sheet.createRow(r).apply { row.forEachIndexed { c, v -> createCell(c).setCellValue(v) } }
                // a formula column whose results are text
                sheet.getRow(r).createCell(2).apply { if (r == 0) setCellValue("code") else cellFormula = "UPPER(A${r + 1})" }
            }
            FileOutputStream(xlsx).use { book.write(it) }
        }
        edit.page(1)
        edit.click(R.id.tv_edit_text)
        val column = edit.labelView.controls.last() as TextElement
        edit.select(R.id.bg_attribute_base_data_type, 2)
        edit.click(R.id.tv_attribute_base_excel_name)
        val picker = Robolectric.buildActivity(ExcelActivity::class.java, shadowOf(edit).peekNextStartedActivityForResult().intent).setup().get()
        val files = picker.view<RecyclerView>(R.id.rv_excel)
        waitFor { files.adapter!!.itemCount == 1 }
        files.clickItem(0, R.id.rl_excel_manage)
        assertTrue(picker.isFinishing)
        edit.answer(shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rv_base_list) != null }
        dialog().pick("price")
        assertEquals("5", column.content)
        assertTrue(edit.labelView.checkExcelBound())
        edit.labelView.applySerializePosition(2, true)
        assertEquals("3", column.content)
        edit.click(R.id.tv_attribute_base_excel_column_name)
        dialog().pick("code")
        edit.labelView.applySerializePosition(1, true)
        assertEquals("APPLE", column.content)

        // with Excel data bound, the preview bar opens the preview of every row
        edit.click(R.id.tv_excel_preview_count)
        waitFor { shadowOf(edit).peekNextStartedActivity()?.component?.className == PrintPreviewAllActivity::class.java.name }
    }

    @Test
    fun savedLabelIsUploadedIntoAFolderOfMyCloud() {
        class Host : BaseActivity() {
            override fun getLayoutId() = 0
        }
        var loggedIn: Boolean? = null
        LoginManager.login(Robolectric.buildActivity(Host::class.java).setup().get(), "13800000000", "123456",
            object : LoginManager.LoginCallback {
                override fun onLoginStart() {}
                override fun onLoginResult(isSuccess: Boolean, errorMessage: String?) { loggedIn = isSuccess }
                override fun onLoginFailed(errorMessage: String?) { loggedIn = false }
            })
        waitFor { loggedIn != null }
        val edit = newLabel("Cloud label")
        edit.page(1)
        edit.click(R.id.tv_edit_text)
        edit.save()
        edit.page(0)
        edit.click(R.id.tv_edit_upload)
        dialogWith(R.id.rv_base_list).pick("默认")
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_base_tips_message)?.text == edit.getString(R.string.label_edit_upload_success) }

        val host = "http://127.0.0.1:${TestServer.server.port()}/MHT/"
        val http = OkHttpClient()
        val folders = http.newCall(Request.Builder().url(host + "getUserTemplateJson").post(FormBody.Builder().build()).build())
            .execute().use { JSONObject(JSONObject(it.body!!.string()).getString("content")).getJSONArray("userTemp") }
        val ids = (0 until folders.length()).map { folders.getJSONObject(it) }.first { it.getString("key") == "默认" }.getJSONArray("value")
        val listed = http.newCall(Request.Builder().url(host + "listTemp?tempIds=" + ids.get(ids.length() - 1)).build())
            .execute().use { JSONArray(JSONObject(it.body!!.string()).getJSONArray("content").toString()) }
        assertEquals("Cloud label", listed.getJSONObject(0).getString("templateName"))
    }

    @Test
    fun labelSizeOutOfRangeIsRefusedOrCapped() {
        val (small, none) = create("Small", "5", "30")
        assertNull(none)
        assertEquals(small.getString(R.string.template_create_width_or_height_small), ShadowToast.getTextOfLatestToast())
        val (_, big) = create("Big", "300", "300")
        assertEquals(210, big!!.labelView.labelWidth)
        assertEquals(250, big.labelView.labelHeight)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorImageTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun View.find(match: (View) -> Boolean): View? =
        if (match(this)) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(match) } }

    private fun Activity.titleBar(): TitleBar = window.decorView.find { it is TitleBar } as TitleBar

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    @Test
    fun pdfPageIsCroppedIntoANewLabel() {
        TestServer.point()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // a two-page PDF, page two black, opened with the app from another one
        val pdf = File(RuntimeEnvironment.getApplication().cacheDir, "menu.pdf")
        PDDocument().use { document ->
            repeat(2) { document.addPage(PDPage(PDRectangle(200f, 100f))) }
            PDPageContentStream(document, document.getPage(1)).use { it.addRect(0f, 0f, 200f, 100f); it.fill() }
            document.save(pdf)
        }
        val open = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(open, 0)!!.activityInfo
        assertEquals(ExcelActivity::class.java.name, target.name)
        val files = Robolectric.buildActivity(ExcelActivity::class.java, open.setClassName(target.packageName, target.name)).setup().get()
        val list = files.findViewById<RecyclerView>(R.id.rv_excel)!!
        waitFor { list.adapter!!.itemCount == 1 }
        fun row() = list.findViewHolderForAdapterPosition(0)!!.itemView

        // in edit mode a tapped file shows ticked
        files.titleBar().rightView.performClick()
        idle()
        row().findViewById<View>(R.id.rl_excel_manage)!!.performClick()
        fun layOut() {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
        }
        layOut()
        assertTrue(row().findViewById<CompoundButton>(R.id.cb_selector)!!.isChecked)
        // bound again in full, as when it scrolls back into view, it stays ticked
        list.adapter!!.notifyDataSetChanged()
        layOut()
        assertTrue(row().findViewById<CompoundButton>(R.id.cb_selector)!!.isChecked)
        files.titleBar().rightView.performClick()
        idle()

        row().findViewById<View>(R.id.rl_excel_manage)!!.performClick()
        val viewerController = Robolectric.buildActivity(PrintPDFActivity::class.java, shadowOf(files).nextStartedActivityForResult.intent).create()
        // the page numbers are right from the start
        assertEquals("1 / 2", viewerController.get().findViewById<TextView>(R.id.tv_current_page)!!.text.toString())
        val viewer = viewerController.start().postCreate(null).resume().visible().get()
        idle()
        val pageView = viewer.findViewById<TextView>(R.id.tv_current_page)!!
        assertEquals("1 / 2", pageView.text.toString())
        val pdfView = viewer.findViewById<View>(R.id.pdfView)!!
        touch(pdfView, MotionEvent.ACTION_DOWN, pdfView.width * 0.9f, 10f)
        touch(pdfView, MotionEvent.ACTION_UP, pdfView.width * 0.1f, 10f)
        idle()
        assertEquals("2 / 2", pageView.text.toString())

        // crop away the left quarter of the page
        viewer.findViewById<View>(R.id.tailorBtn)!!.performClick()
        waitFor { shadowOf(viewer).peekNextStartedActivityForResult() != null }
        val cropIntent = shadowOf(viewer).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java, cropIntent).setup().get()
        idle()
        val frame = crop.findViewById<ViewGroup>(R.id.fl_image_crop)!!.getChildAt(0)
        val top = (frame.height - frame.width / 2f) / 2
        touch(frame, MotionEvent.ACTION_DOWN, 0f, top)
        touch(frame, MotionEvent.ACTION_MOVE, frame.width / 4f, top)
        touch(frame, MotionEvent.ACTION_UP, frame.width / 4f, top)
        crop.titleBar().rightView.performClick()
        val cropped = BitmapFactory.decodeFile(shadowOf(crop).resultIntent.getStringExtra("cropPath"))
        assertEquals(300, cropped.width)
        assertEquals(200, cropped.height)
        assertEquals(Color.BLACK, cropped.getPixel(150, 100))

        shadowOf(viewer).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        val edit = Robolectric.buildActivity(LabelEditActivity::class.java, shadowOf(viewer).nextStartedActivityForResult.intent).setup().get()
        idle()
        assertTrue(edit.labelView.labelName.endsWith("_1"))
        assertTrue(edit.labelView.controls.single() is BitmapLabel)
    }

    /** Another app's files, offered by name through its own provider, with no path on disk. */
    class SharedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "shared"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aSpreadsheetSharedByAnotherAppIsImported() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        File(RuntimeEnvironment.getApplication().cacheDir, "shared").writeText("sheet")
        Robolectric.setupContentProvider(SharedFiles::class.java, "com.other.files")
        val send = Intent(Intent.ACTION_SEND).setType("application/vnd.ms-excel")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.other.files/orders.xls"))
        val files = Robolectric.buildActivity(ExcelActivity::class.java, send).setup().get()
        val list = files.findViewById<RecyclerView>(R.id.rv_excel)!!.adapter as ExcelAdapter
        waitFor { list.getData().any { it.name == "orders.xls" } }
        assertEquals("sheet", File(TemplateFileManager.getXlsDir(), "orders.xls").readText())
    }

    @Test
    fun scanScreenReadsACodeFromAPickedImage() {
        val host = Robolectric.buildActivity(LabelEditActivity::class.java).setup().get()
        var scanned: String? = null
        ScanActivity.start(host, object : ScanActivity.OnScanResultListener {
            override fun onResult(text: String, format: BarcodeFormat) { scanned = text + " " + format }
        })
        val scanIntent = shadowOf(host).nextStartedActivityForResult.intent
        val scan = Robolectric.buildActivity(ScanActivity::class.java, scanIntent).setup().get()
        idle()
        scan.findViewById<View>(R.id.iv_gallery)!!.performClick()
        val pickIntent = shadowOf(scan).nextStartedActivityForResult.intent
        val bits = com.google.zxing.qrcode.QRCodeWriter().encode("mtlabel test", BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "qr.png")
        java.io.FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(scan).receiveResult(pickIntent, Activity.RESULT_OK, Intent().putStringArrayListExtra("pictures", arrayListOf(file.absolutePath)))
        waitFor { scan.isFinishing }
        shadowOf(host).receiveResult(scanIntent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("mtlabel test QR_CODE", scanned)
    }
}
