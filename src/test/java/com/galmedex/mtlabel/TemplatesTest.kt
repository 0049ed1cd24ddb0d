/*
 * Drives the template screens, the search, the share and the scan under Robolectric, logged in
 * against the test server. Host is a bare AppActivity, logged in by setUp, that starts screens as
 * the app does. opened drains a parent's started intents until the wanted class appears and builds
 * it from that intent; finishInto returns its result to the parent. localLabel writes a copy of a
 * stub label into a local folder, and cloudLabel uploads one through the server's API. Printing
 * runs over Robolectric's Bluetooth shadows, with the bytes the printer receives read off the
 * socket.
 */
package com.galmedex.mtlabel

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.bluetooth.BluetoothPrinterManager
import com.galmedex.mtlabel.config.AppConfig
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.activity.ImageSelectActivity
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.ui.activity.PrintSettingsActivity
import com.galmedex.mtlabel.ui.activity.ScanPageActivity
import com.galmedex.mtlabel.ui.activity.ScanPageGoodsResultActivity
import com.galmedex.mtlabel.ui.activity.ScanPageResultActivity
import com.galmedex.mtlabel.ui.activity.TemplateActivity
import com.galmedex.mtlabel.ui.activity.TemplateDetailActivity
import com.galmedex.mtlabel.ui.activity.TemplateSearchActivity
import com.galmedex.mtlabel.ui.adapter.SearchHistoryAdapter
import com.galmedex.mtlabel.ui.adapter.TemplateLeftAdapter
import com.galmedex.mtlabel.ui.adapter.TemplateRightAdapter
import com.galmedex.mtlabel.ui.fragment.TemplateContentFragment
import com.galmedex.mtlabel.ui.fragment.TemplateContentFragment.TemplateType
import com.galmedex.mtlabel.ui.model.TemplateModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Native graphics give real pixels to the bitmaps drawn, captured, encoded and decoded here.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TemplatesTest {

    /**
     * An empty screen with layout id 0. It serves as the context for login and as the parent that
     * starts other screens.
     */
    class Host : AppActivity() {
        override fun getLayoutId() = 0
    }

    /**
     * JUnit makes a new instance for each test, so each test gets the server afresh.
     */
    private val server = TestServer.point()
    private lateinit var host: Host

    @Before
    fun setUp() {
        // Reports external storage as mounted before any screen asks for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        var done = false
        // The callback sets done only on success, so a failed login leaves waitFor waiting.
        LoginManager.login(host, "13800000000", "123456", object : LoginManager.LoginCallback {
            override fun onLoginStart() {}
            override fun onLoginResult(isSuccess: Boolean, errorMessage: String?) { done = isSuccess }
            override fun onLoginFailed(errorMessage: String?) {}
        })
        waitFor { done }
    }

    // ---- screens started the way the app starts them, results handed back the same way ----

    private class Opened<A : Activity>(val parent: Activity, val intent: Intent, val activity: A)

    /** Waits until [parent] starts [cls], then starts it from that intent. */
    private fun <A : Activity> opened(parent: Activity, cls: Class<A>): Opened<A> {
        var intent: Intent? = null
        waitFor {
            // Pops started intents until null; firstOrNull stops at the first match, and
            // non-matching intents popped before it are dropped.
            intent = generateSequence { shadowOf(parent).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            intent != null
        }
        /**
         * The intent is kept, so finishInto can answer the parent's call for it.
         */
        return Opened(parent, intent!!, Robolectric.buildActivity(cls, intent).setup().get())
    }

    private fun Opened<*>.finishInto() {
        val s = shadowOf(activity)
        // The result goes back for the same intent, so the parent's request code matches its
        // onActivityResult.
        shadowOf(parent).receiveResult(intent, s.resultCode, s.resultIntent)
        // Runs whatever the parent posts in answer to the result.
        idle()
    }

    private fun <V : View> Activity.req(id: Int): V = findViewById<V>(id)!!
    private fun <V : View> android.app.Dialog.req(id: Int): V = findViewById<V>(id)!!
    private fun <V : View> View.req(id: Int): V = findViewById<V>(id)!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(view: View?) {
        // Idles first, so pending bindings and layouts happen before the click.
        idle()
        view!!.performClick()
        idle()
    }

    private fun RecyclerView.clickItem(position: Int) {
        idle()
        // Measures and lays out at 1080x1920, so the RecyclerView has bound holders; without a
        // layout, findViewHolderForAdapterPosition can return null.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        click(findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** The latest dialog that shows the view [id]. */
    private fun dialogWith(id: Int) = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(id) != null }

    /** Types into the latest dialog's input (if any) and clicks its view. */
    private fun dialogClick(id: Int, text: String? = null) {
        idle()
        val dialog = dialogWith(id)
        // The text, when given, goes into the dialog's tv_input_message field.
        if (text != null) dialog.req<EditText>(R.id.tv_input_message).setText(text)
        click(dialog.findViewById(id))
    }

    /** TemplateActivity as the Mine tab opens it (on the local tab). */
    private fun openTemplates(): TemplateActivity {
        // The null and 2 are passed as the Mine tab passes them.
        TemplateActivity.start(host, null, 2)
        return opened(host, TemplateActivity::class.java).activity
    }

    /**
     * The fragment is picked by its templateType argument, not by its place in the fragment list.
     */
    private fun page(activity: TemplateActivity, type: TemplateType) =
        activity.supportFragmentManager.fragments.filterIsInstance<TemplateContentFragment>()
            .first { it.arguments?.getSerializable("templateType") == type }

    private fun TemplateContentFragment.left() = requireView().req<RecyclerView>(R.id.rv_template_left)
    private fun TemplateContentFragment.right() = requireView().req<RecyclerView>(R.id.rv_template_right)
    /**
     * Folder names in the left list's order.
     */
    private fun TemplateContentFragment.folders() = (left().adapter as TemplateLeftAdapter).getData().map { it.name }
    private fun TemplateContentFragment.templates() = (right().adapter as TemplateRightAdapter).getData()

    /** Taps a tab and lets the pager's scroll end, as the frames of a screen end it. */
    private fun selectTab(activity: TemplateActivity, position: Int) {
        // Clicks the tab, then advances the looper's clock by 1 s.
        activity.req<RecyclerView>(R.id.rv_template_tab).clickItem(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Two computeScroll calls advance the pager's scroller to its end; the idle after them
        // runs the page-change work.
        repeat(2) { activity.req<ViewPager>(R.id.vp_template_pager).computeScroll() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Opens the detail of the template called [name] on [page]. */
    private fun detailOf(activity: TemplateActivity, page: TemplateContentFragment, name: String): Opened<TemplateDetailActivity> {
        // Waits until the name is listed, then clicks the first row with that name.
        waitFor { page.templates().any { it.name == name } }
        page.right().clickItem(page.templates().indexOfFirst { it.name == name })
        return opened(activity, TemplateDetailActivity::class.java)
    }

    /** A label file the app saved (a system template), renamed, put into a local folder. */
    private fun localLabel(folder: String, name: String): File {
        // A system template from the stub server's files, read relative to the working directory,
        // with labelName replaced.
        val source = File("stubs/server/templates/价签/商品价签.json")
        val json = JSONObject(source.readText()).put("labelName", name)
        // Saved as name.json in the app's sub-directory for the folder.
        return File(TemplateFileManager.getTemplateSubDir(folder), "$name.json").apply { writeText(json.toString()) }
    }

    /** A label uploaded into the user's cloud folder through the server's API. */
    private fun cloudLabel(folder: String, name: String) {
        // First written into a local upload folder to get a file, which is deleted once sent.
        val file = localLabel("upload", name)
        // tempType names the cloud folder the label goes into.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("tempType", folder)
            .addFormDataPart("temp", file.name, file.asRequestBody("application/json".toMediaType())).build()
        // The URL base comes from AppConfig; close releases the response.
        OkHttpClient().newCall(Request.Builder().url(AppConfig.getHostUrl() + "MHT/addTemp").post(body).build()).execute().close()
        File(file.parent!!).deleteRecursively()
    }

    // ---- J12: the three tabs and the folders ----

    @Test
    fun tabsListServerAndLocalTemplatesByFolderAndMyFoldersAreCreatedAndDeleted() {
        localLabel("default", "本地标签")
        cloudLabel("默认", "云端标签")
        val templates = openTemplates()
        val local = page(templates, TemplateType.LOCAL)
        waitFor { local.templates().any { it.name == "本地标签" } }
        // The default folder comes first on the local page.
        assertEquals("default", local.folders()[0])

        selectTab(templates, 0)
        val system = page(templates, TemplateType.SYSTEM)
        waitFor { system.templates().isNotEmpty() }
        // The system page lists the stub server's two folders, and the first folder's two
        // templates.
        assertEquals(listOf("价签", "物流"), system.folders())
        assertEquals(setOf("商品价签", "促销价签"), system.templates().map { it.name }.toSet())
        // Selecting the second folder lists only its template, which is 60 wide.
        system.left().clickItem(1)
        waitFor { system.templates().map { it.name } == listOf("快递标签") }
        assertEquals(60, system.templates()[0].width)

        selectTab(templates, 1)
        val user = page(templates, TemplateType.USER)
        waitFor { user.templates().any { it.name == "云端标签" } }
        assertEquals("默认", user.folders()[0])

        // Manage, then create folder, then a name typed into the dialog and confirmed.
        click(templates.findViewById(R.id.tv_template_manage))
        click(templates.findViewById(R.id.tv_folder_create))
        dialogClick(R.id.tv_ui_confirm, "新文件夹")
        waitFor { user.folders().contains("新文件夹") }
        // The new folder is also stored on the server under the account.
        assertTrue(server.folderNames("13800000000").contains("新文件夹"))

        click(templates.findViewById(R.id.tv_template_manage))
        // Manage, then delete folder, then confirm removes it from the page and from the server.
        click(templates.findViewById(R.id.tv_folder_delete))
        dialogClick(R.id.tv_ui_confirm)
        waitFor { !user.folders().contains("新文件夹") }
        assertFalse(server.folderNames("13800000000").contains("新文件夹"))

        // the local page's view, dropped by the pager two tabs away, shows its content again
        for (tab in listOf(0, 2, 0, 2)) selectTab(templates, tab)
        waitFor { local.templates().any { it.name == "本地标签" } }
        assertEquals("default", local.folders()[0])
    }

    // ---- J14: detail, edit, print, delete ----

    @Test
    fun detailOpensTheTemplateInTheEditorAndPrintsIt() {
        val templates = openTemplates()
        selectTab(templates, 0)
        val detail = detailOf(templates, page(templates, TemplateType.SYSTEM), "商品价签").activity
        // The size is shown as width*height in mm.
        assertEquals("50mm*30mm", detail.req<TextView>(R.id.tv_template_details_label_size).text.toString())

        click(detail.findViewById(R.id.ll_template_detail_edit))
        val editor = opened(detail, LabelEditActivity::class.java)
        // The editor opens a file whose text equals the stub template exactly.
        val file = File(editor.intent.getStringExtra("filePath")!!)
        assertEquals(File("stubs/server/templates/价签/商品价签.json").readText(), file.readText())
        waitFor { editor.activity.labelView.controls.isNotEmpty() }
        assertEquals("商品价签", editor.activity.labelView.labelName)

        // a bonded printer, connected; what it receives is read off the socket (Robolectric's Bluetooth shadows)
        val adapter = host.getSystemService(BluetoothManager::class.java)!!.adapter
        // An enabled adapter with one bonded classic device, which stands as the printer.
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("11:22:33:44:55:77")
        shadowOf(device).apply { setName("MHT-P1"); setBondState(BluetoothDevice.BOND_BONDED); setType(BluetoothDevice.DEVICE_TYPE_CLASSIC) }
        shadowOf(adapter).setBondedDevices(setOf(device))
        val manager = BluetoothPrinterManager.getInstance()
        // Sets the singleton's bluetoothManager and bluetoothAdapter fields to null before
        // getInstance is called with this test's application.
        listOf("bluetoothManager", "bluetoothAdapter").forEach { BluetoothPrinterManager::class.java.getDeclaredField(it).apply { isAccessible = true }.set(manager, null) }
        BluetoothPrinterManager.getInstance(host.application)
        assertTrue(manager.connect(device.address, false))
        // Reflection reaches the connected socket, whose shadow exposes the bytes written to it.
        val socket = BluetoothPrinterManager::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(manager) as BluetoothSocket
        val received = StringBuffer()
        // A background thread reads what the printer receives. ISO-8859-1 maps each byte to one
        // char, and each line is appended with a newline.
        thread { shadowOf(socket).outputStreamSink.reader(Charsets.ISO_8859_1).forEachLine { received.append(it).append('\n') } }
        waitFor { manager.isConnected() }

        click(detail.req(R.id.ll_template_detail_print))
        val print = opened(detail, PrintSettingsActivity::class.java).activity
        assertEquals(file.absolutePath, print.intent.getStringExtra("filePath"))
        waitFor { print.labelView.controls.isNotEmpty() }
        click(print.req(R.id.tv_print))
        // Waits for the print command, then checks that the stream opens with the SIZE command
        // shown.
        waitFor { received.contains("PRINT 1,1") }
        assertTrue(received.startsWith("SIZE 5030"))
        // Closing the feeder and disconnecting end the socket for the next test.
        shadowOf(socket).inputStreamFeeder.close()
        manager.disconnect()
    }

    @Test
    fun localAndCloudTemplatesAreDeleted() {
        // One local label, two cloud labels in one folder and one in another folder.
        val file = localLabel("default", "要删的本地标签")
        cloudLabel("默认", "要删的云端标签")
        cloudLabel("默认", "留下的云端标签")
        cloudLabel("其他", "其他文件夹的标签")
        val templates = openTemplates()
        val local = page(templates, TemplateType.LOCAL)
        val localDetail = detailOf(templates, local, "要删的本地标签")
        click(localDetail.activity.findViewById(R.id.ll_template_detail_delete))
        dialogClick(R.id.tv_ui_confirm)
        // The local file is gone right after the confirm.
        assertFalse(file.exists())
        // The detail's result goes back to the templates screen, after which the list no longer
        // has the label.
        localDetail.finishInto()
        assertFalse(local.templates().any { it.name == "要删的本地标签" })

        selectTab(templates, 1)
        val user = page(templates, TemplateType.USER)
        val cloudDetail = detailOf(templates, user, "要删的云端标签")
        click(cloudDetail.activity.findViewById(R.id.ll_template_detail_delete))
        dialogClick(R.id.tv_ui_confirm)
        // The cloud delete finishes the detail once the server has answered.
        waitFor { cloudDetail.activity.isFinishing }
        cloudDetail.finishInto()
        assertFalse(user.templates().any { it.name == "要删的云端标签" })
        // searchServer checks the server's side as well.
        assertTrue(searchServer("要删的云端标签").isEmpty())

        // to another folder and back: the deleted template stays away
        user.left().clickItem(user.folders().indexOf("其他"))
        waitFor { user.templates().any { it.name == "其他文件夹的标签" } }
        user.left().clickItem(user.folders().indexOf("默认"))
        waitFor { user.templates().any { it.name == "留下的云端标签" } }
        assertFalse(user.templates().any { it.name == "要删的云端标签" })
    }

    private fun searchServer(keyword: String): List<String> {
        // A plain GET for the keyword; the content array's templateName values are returned in
        // order.
        val body = OkHttpClient().newCall(Request.Builder().url(AppConfig.getHostUrl() + "MHT/searchTemplate?keyword=$keyword").build()).execute().body!!.string()
        val list = JSONObject(body).getJSONArray("content")
        return List(list.length()) { list.getJSONObject(it).getString("templateName") }
    }

    // ---- J13: search with history ----

    @Test
    fun searchFindsLocalAndCloudTemplatesAndKeepsTenNewestKeywords() {
        localLabel("default", "本地价签")
        val templates = openTemplates()
        click(templates.findViewById(R.id.tv_template_search))
        val search = opened(templates, TemplateSearchActivity::class.java).activity
        val edit = search.req<EditText>(R.id.et_search)
        val results = search.req<RecyclerView>(R.id.rv_search)
        val history = search.req<RecyclerView>(R.id.rv_history)
        fun search(keyword: String) {
            edit.setText(keyword)
            click(search.findViewById(R.id.tv_template_search_button))
        }

        search("价签")
        // Results found: local labels come first, then system templates matching the keyword.
        waitFor { (results.adapter as TemplateRightAdapter).getCount() > 0 }
        val found = (results.adapter as TemplateRightAdapter).getData().map { it.name }
        assertEquals("本地价签", found[0])
        assertTrue(found.containsAll(listOf("商品价签", "促销价签")))

        // The history list uses a ConcatAdapter; the keyword adapter is its second part.
        val adapter = history.adapter!!.let { (it as androidx.recyclerview.widget.ConcatAdapter).adapters[1] as SearchHistoryAdapter }
        (1..11).forEach { search("关键字$it") }
        search("关键字5")
        search("   ")
        // Newest first with at most ten entries: after the 11 searches, the first keyword has
        // dropped out. Searching the fifth keyword again moves it to the front without a
        // duplicate, and a blank search is not stored.
        assertEquals(listOf("关键字5", "关键字11", "关键字10", "关键字9", "关键字8", "关键字7", "关键字6", "关键字4", "关键字3", "关键字2"), adapter.getData())

        // a found local label that the editor can't read: coming back from the editor keeps the file
        val unreadable = localLabel("default", "读不了的标签")
        // A control with elementType rfid makes the label one the editor cannot read.
        unreadable.writeText(JSONObject(unreadable.readText()).apply { getJSONArray("controls").put(JSONObject().put("elementType", "rfid")) }.toString())
        search("读不了的标签")
        val found2 = results.adapter as TemplateRightAdapter
        waitFor { found2.getData().any { it.name == "读不了的标签" } }
        results.clickItem(found2.getData().indexOfFirst { it.name == "读不了的标签" })
        val detail = opened(search, TemplateDetailActivity::class.java)
        click(detail.activity.findViewById(R.id.ll_template_detail_edit))
        val editor = opened(detail.activity, LabelEditActivity::class.java)
        // Advances 100 ms per check until the editor finishes itself.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); editor.activity.isFinishing }
        editor.finishInto()
        // Coming back from the editor leaves the file in place.
        assertTrue(unreadable.exists())
    }

    // ---- J14/J15: share by QR, scan it back; a URL-less text; goods ----

    private fun png(bitmap: Bitmap) = File.createTempFile("scan", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    private fun codeImage(text: String, format: BarcodeFormat, w: Int, h: Int): File {
        // A BitMatrix of w by h modules for the text.
        val matrix = MultiFormatWriter().encode(text, format, w, h)
        // A white image with a 20 px margin on each side, so the code is decodable from a plain
        // image.
        val bitmap = Bitmap.createBitmap(w + 40, h + 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // For example, a 200x200 QR code gives a 240x240 image with the code at pixels 20 to 219.
        for (x in 0 until w) for (y in 0 until h) if (matrix.get(x, y)) bitmap.setPixel(x + 20, y + 20, Color.BLACK)
        return png(bitmap)
    }

    /** The scan page decodes the image picked from the gallery. */
    private fun scanImage(file: File): ScanPageActivity {
        ScanPageActivity.start(host, null)
        val scan = opened(host, ScanPageActivity::class.java).activity
        click(scan.findViewById(R.id.iv_gallery))
        // The gallery click starts ImageSelectActivity; the file's path comes back under pictures.
        val pick = generateSequence { shadowOf(scan).nextStartedActivity }.first { it.component?.className == ImageSelectActivity::class.java.name }
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, Intent().putStringArrayListExtra("pictures", arrayListOf(file.path)))
        return scan
    }

    @Test
    fun aSharedTemplateQrScannedFromAnImageOpensThatTemplate() {
        val templates = openTemplates()
        selectTab(templates, 0)
        val detail = detailOf(templates, page(templates, TemplateType.SYSTEM), "商品价签").activity
        val model = detail.intent.getSerializableExtra("templateModel") as TemplateModel
        // The template id as an Int, the form the server's counters use.
        val id = model.id!!.toInt()
        // Counts taken before, so the waits below look for one more share and one more scan.
        val (shares, scans) = server.count("share", id) to server.count("scan", id)
        // The title bar is the first child of the content's first child; its right view opens the
        // share dialog.
        val titleBar = (detail.req<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0)
        click((titleBar as com.hjq.bar.TitleBar).rightView)
        // the image the share dialog saves and sends: its QR code and the template name
        val shareImage = BitmapHelper.captureView(dialogWith(R.id.ll_share_top).req<View>(R.id.ll_share_top))!!
        // sent to an installed target: the image goes through the app's FileProvider with read access
        shadowOf(host.packageManager).installPackage(PackageInfo().apply {
            // An installed package gives the share list a target at position 0.
            packageName = "com.tencent.mm"; applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
        })
        dialogWith(R.id.rv_share_list).req<RecyclerView>(R.id.rv_share_list).clickItem(0)
        // The chooser's EXTRA_INTENT holds the actual send intent.
        val send = generateSequence { shadowOf(host).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The image is passed through the app's FileProvider authority with read permission
        // granted.
        assertEquals("com.galmedex.mtlabel.provider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        waitFor { server.count("share", id) == shares + 1 }

        // Scanning the captured share image leads back to the same template's detail.
        val scan = scanImage(png(shareImage))
        val shared = opened(scan, TemplateDetailActivity::class.java).activity
        assertEquals(model.id, (shared.intent.getSerializableExtra("templateModel") as TemplateModel).id)
        // A template reached by scan opens with the SHARE type.
        assertEquals(TemplateType.SHARE, shared.intent.getSerializableExtra("templateType"))
        waitFor { server.count("scan", id) == scans + 1 }
    }

    @Test
    fun textThatIsNeitherTemplateNorGoodsIsShownAsText() {
        // Text with no URL goes to the plain result screen.
        val scan = scanImage(codeImage("hello, label", BarcodeFormat.QR_CODE, 200, 200))
        val result = opened(scan, ScanPageResultActivity::class.java).activity
        assertEquals("hello, label", result.req<TextView>(R.id.tv_result).text.toString())
    }

    @Test
    fun aGoodsBarcodeShowsTheGoodsAndAChosenTemplateOpensWithThem() {
        // The EAN-13 code is drawn 300x120; the server knows it as goods.
        val scan = scanImage(codeImage("6901234567892", BarcodeFormat.EAN_13, 300, 120))
        val goods = opened(scan, ScanPageGoodsResultActivity::class.java).activity
        assertEquals("矿泉水", goods.req<TextView>(R.id.tv_scan_goods_name).text.toString())

        click(goods.findViewById(R.id.tv_select_template))
        val templates = opened(goods, TemplateActivity::class.java).activity
        val system = page(templates, TemplateType.SYSTEM)
        waitFor { system.templates().isNotEmpty() }
        // The first system template opens in the editor together with the scanned goods.
        system.right().clickItem(0)
        val editor = opened(templates, LabelEditActivity::class.java).activity
        // Waits until the editor has the goods model set.
        waitFor { editor.labelView.goodsModel != null }
        assertEquals("矿泉水", editor.labelView.goodsModel!!.goodsName)
    }
}
