/*
 * Drives the app's Bluetooth printing end to end under Robolectric. setUp registers a bonded fake
 * printer with the Bluetooth shadows, connect() links BluetoothPrinterManager to it, and a Printer
 * thread collects every byte the app writes to the socket, so tests can count PRINT commands and
 * parse BITMAP blocks. Labels are built and saved with LabelView, opened on the real
 * PrintSettingsActivity and printed by clicking its buttons. settle and idleAwhile alternate
 * main-looper steps with real sleeps, because the link does its work on its own threads. The
 * manager's private fields are read and reset by reflection, so these tests depend on those field
 * names.
 */
package com.galmedex.mtlabel

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.label.LabelElement
import app.label.TextElement
import com.blankj.utilcode.util.SPStaticUtils
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.bluetooth.BluetoothPrinterManager
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.activity.BlueConnectActivity
import com.galmedex.mtlabel.ui.activity.PrintPreviewAllActivity
import com.galmedex.mtlabel.ui.activity.PrintSettingsActivity
import com.galmedex.mtlabel.ui.activity.PrintSettingsMoreActivity
import com.galmedex.mtlabel.ui.adapter.PreviewAdapter
import com.galmedex.mtlabel.ui.dialog.PrintDialog
import com.galmedex.mtlabel.ui.widget.LabelView
import com.hjq.bar.TitleBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.time.Duration
import kotlin.concurrent.thread

/** J17-J19: the printer is Robolectric's Bluetooth shadows; what the app writes to the socket is what it printed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterTest {

    /**
     * A bare activity that serves as the launcher and context for the screens under test.
     */
    class Host : BaseActivity() {
        override fun getLayoutId() = 0
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read on each use, so it always returns the singleton instance that exists at that moment.
     */
    private val manager get() = BluetoothPrinterManager.getInstance()
    private lateinit var printer: BluetoothDevice

    /** The printer's end of the link: what it received, read off the socket as it comes. */
    private class Printer(val socket: BluetoothSocket) {
        /**
         * Shared by the reader thread, which writes to it, and the test thread, which reads it, so
         * every access is synchronized on it.
         */
        private val bytes = ByteArrayOutputStream()

        init {
            // Reads the shadow's output sink, which holds what the app wrote, until the read
            // returns -1. An IOException from a closed stream is handled the same way, so the
            // thread ends with the link instead of failing.
            thread {
                val sink = shadowOf(socket).outputStreamSink
                val buffer = ByteArray(4096)
                while (true) {
                    val n = try { sink.read(buffer) } catch (e: IOException) { -1 }
                    if (n < 0) break
                    synchronized(bytes) { bytes.write(buffer, 0, n) }
                }
            }
        }

        /**
         * ISO_8859_1 maps each byte to exactly one char from 0 to 255, so bitmap bytes survive
         * intact and char offsets equal byte offsets.
         */
        val text: String get() = synchronized(bytes) { String(bytes.toByteArray(), Charsets.ISO_8859_1) }
        /**
         * Counts print jobs, not copies: a job of two copies ends in one "PRINT 1,2" line and
         * counts as 1.
         */
        val printed: Int get() = Regex("PRINT 1,\\d+\r\n").findAll(text).count()

        /** Each BITMAP command: x, y, bytes a row, rows, and its data. */
        fun bitmaps(): List<Pair<List<Int>, String>> = Regex("BITMAP (\\d+),(\\d+),(\\d+),(\\d+),1,").findAll(text).map {
            // Parses the four header numbers as ints. The data is the next bytesPerRow × rows
            // chars after the header's final comma; for example, 50 bytes a row and 240 rows take
            // 12000 chars. The tests call this only after printed has shown that the job is
            // complete.
            val n = it.groupValues.drop(1).map(String::toInt)
            n to text.substring(it.range.last + 1, it.range.last + 1 + n[2] * n[3])
        }.toList()
    }

    @Before
    fun setUp() {
        TestServer.point()
        // a new process: the app's singletons outlive a test here, so the manager looks Bluetooth up again
        listOf("bluetoothManager", "bluetoothAdapter").forEach {
            BluetoothPrinterManager::class.java.getDeclaredField(it).apply { isAccessible = true }.set(manager, null)
        }
        BluetoothPrinterManager.getInstance(app)
        // Fetched from this test's application, so the shadows set below apply to the same adapter
        // the manager uses.
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // This address later appears as the row's status in the scan list and as the remembered
        // last MAC.
        printer = adapter.getRemoteDevice("11:22:33:44:55:66")
        // Bonded and classic, so the printer is listed among the bonded devices without discovery.
        // Its name is what the scan list shows and what reaches the server.
        shadowOf(printer).apply { setName("MHT-P1"); setBondState(BluetoothDevice.BOND_BONDED); setType(BluetoothDevice.DEVICE_TYPE_CLASSIC) }
        shadowOf(adapter).setBondedDevices(setOf(printer))
    }

    /** The printer's side going off; a real socket's close ends the link's blocked read the same way. */
    private fun printerOff(socket: BluetoothSocket) = shadowOf(socket).inputStreamFeeder.close()

    @After
    fun tearDown() {
        // Ends the printer side first, when a socket still exists, so the link's blocked read
        // returns before the manager disconnects.
        socketOrNull()?.let { printerOff(it) }
        manager.disconnect()
    }

    /** Runs the main looper (and its clock) until [done] holds. */
    private fun settle(done: () -> Boolean) {
        // At most 1500 rounds, each advancing the looper clock 10 ms and sleeping 10 ms of real
        // time, which is about 15 s in all. The sleep gives the link's threads real time to run.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Runs the main looper while the link's threads work, for [millis] of real time. */
    private fun idleAwhile(millis: Long) {
        // No condition is checked here; this is used to show that nothing more happens. For
        // example, 500 ms gives 25 rounds, each of 10 ms of looper time and 20 ms of sleep.
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
    }

    /**
     * Reads the manager's private socket by reflection; it is null when there is no link.
     */
    private fun socketOrNull() = BluetoothPrinterManager::class.java.getDeclaredField("socket")
        .apply { isAccessible = true }.get(manager) as BluetoothSocket?

    private fun socket() = socketOrNull()!!

    private fun connect(): Printer {
        // The socket field is read right after connect returns, so the Printer reader attaches
        // before any bytes are written. The test then waits separately for isConnected.
        assertTrue(manager.connect(printer.address, false))
        val printer = Printer(socket())
        settle { manager.isConnected() }
        return printer
    }

    private fun rows(list: RecyclerView): List<View> {
        // Waits until the RecyclerView has laid out one child for each adapter item, so each row
        // index matches its item.
        settle { list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * A depth-first search of the view tree that returns the first TitleBar, or null if there is
     * none.
     */
    private fun titleBar(view: View): TitleBar? = view as? TitleBar
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { titleBar(g.getChildAt(it)) } }

    /** A 40 x 30 mm label with one text "1", saved by LabelView as the editor saves it; [serial] numbers it 1, 2, 3... */
    private fun labelFile(serial: Boolean = false): String {
        // Laid out at 400 × 300 pixels so that the saved file has real dimensions to load.
        val view = LabelView(app).apply { setLabelSize(40, 30); layout(0, 0, 400, 300) }
        val text = TextElement(view, app)
        view.addControl(text)
        text.changeContent("1")
        text.changeLeftAndTop(100f, 80f, false)
        if (serial) text.serializeType = LabelElement.SerializeType.NUMBER
        var saved = false
        // The save reports back through the listener, so the test waits on saved before it reads
        // filePath.
        view.saveToDirectory(Files.createTempDirectory("labels").toString(), object : LabelView.SaveListener {
            override fun onSaveStart() {}
            override fun onSaveSuccess() { saved = true }
            override fun onSaveFail() {}
        })
        settle { saved }
        return view.filePath!!
    }

    /**
     * Set by the template-failure listener; only the unreadable-label test checks it.
     */
    private var failedPath: String? = null

    /** The print screen as a template opens it, with its label loaded. */
    private fun printScreen(path: String): Pair<Host, PrintSettingsActivity> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        PrintSettingsActivity.start(host, path, object : PrintSettingsActivity.OnTemplateAnalysisFailListener {
            override fun onTemplateAnalysisFail(filePath: String?) { failedPath = filePath }
        })
        // Builds the print screen from the Intent that start() recorded on the host.
        val screen = Robolectric.buildActivity(PrintSettingsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The label counts as loaded once it has controls and a positive pixel width; printing
        // before then has no label to render.
        settle { screen.labelView.controls.isNotEmpty() && screen.labelView.pixelWidth > 0 }
        return host to screen
    }

    private fun PrintSettingsActivity.click(id: Int, times: Int = 1) = repeat(times) { findViewById<View>(id)!!.performClick() }

    @Test
    fun scanListsPrintersConnectRemembersAndSendsPrinterInfo() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        var loggedIn = false
        // Logs in first, because this test later checks the printer record on the test server.
        LoginManager.login(host, "13800000000", "123456", object : LoginManager.LoginCallback {
            override fun onLoginStart() {}
            override fun onLoginResult(isSuccess: Boolean, errorMessage: String?) { loggedIn = isSuccess }
            override fun onLoginFailed(errorMessage: String?) {}
        })
        settle { loggedIn }

        val screen = Robolectric.buildActivity(BlueConnectActivity::class.java).setup().get()
        // a printer in range that is not bonded comes in by discovery, with its distance from the signal
        val other = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(other).apply { setName("GP-2120"); setType(BluetoothDevice.DEVICE_TYPE_CLASSIC) }
        // Simulates discovery: an ACTION_FOUND broadcast with an RSSI of -60 adds the unbonded
        // device after the bonded one, which makes 2 rows.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other)
            .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        val list = screen.findViewById<RecyclerView>(R.id.rv_blue_devices)!!
        settle { list.adapter!!.itemCount == 2 }
        var rows = rows(list)
        assertEquals(listOf("MHT-P1", "GP-2120"), rows.map { it.text(R.id.tv_device_name) })
        assertEquals("11:22:33:44:55:66", rows[0].text(R.id.tv_device_status))
        // The distance shown for RSSI -60 is this string.
        assertEquals("2.51 m", rows[1].text(R.id.tv_device_distance))

        // Clicking a row starts the connection; success is marked by both the connected state and
        // the success toast.
        rows[0].performClick()
        settle { manager.isConnected() && ShadowToast.getTextOfLatestToast() == app.getString(R.string.blue_connect_success) }
        rows = rows(list)
        assertEquals(app.getString(R.string.blue_connect_connected), rows[0].text(R.id.tv_device_status))
        // The connected address is remembered, and the reconnect below reads it back.
        assertEquals("11:22:33:44:55:66", SPStaticUtils.getString("bluetooth_last_mac"))

        // the printer's info is read off the link and sent to the server
        settle { TestServer.server.printers.any { it["bluetoothAddress"] == "11:22:33:44:55:66" } }
        assertEquals("MHT-P1", TestServer.server.printers.last()["bluetoothName"])

        // Captured before the disconnect click, so printerOff can still reach the printer side
        // afterwards.
        val socket = socket()
        rows[0].findViewById<View>(R.id.tv_device_disconnect)!!.performClick()
        printerOff(socket)
        // After disconnecting, the row's status goes back from the connected text to the device
        // address.
        settle { !manager.isConnected() && rows(list)[0].text(R.id.tv_device_status) == "11:22:33:44:55:66" }

        // a new start connects the remembered printer again (as HomeActivity does at start)
        listOf("bluetoothManager", "bluetoothAdapter").forEach {
            BluetoothPrinterManager::class.java.getDeclaredField(it).apply { isAccessible = true }.set(manager, null)
        }
        // Passing null as the default makes a missing MAC show up as a failed connect rather than
        // as an empty address.
        assertTrue(BluetoothPrinterManager.getInstance().connect(SPStaticUtils.getString("bluetooth_last_mac", null), false))
        settle { manager.isConnected() }
    }

    @Test
    fun aReconnectKeepsTheNewLinkWhenTheOldReadEnds() {
        val old = connect()
        connect()
        // the first link's read, still waiting, ends only after the new link is up
        printerOff(old.socket)
        // Gives the old link's ended read time to act; the new link must still be up afterwards.
        idleAwhile(500)
        assertTrue(manager.isConnected())
    }

    @Test
    fun aLabelPrintsTwoCopiesAndItsRecordReachesTheServer() {
        val link = connect()
        val (_, screen) = printScreen(labelFile())
        // One add raises the copy count to 2, which appears as "PRINT 1,2".
        screen.click(R.id.iv_count_add)
        screen.click(R.id.tv_print)
        settle { link.printed == 1 }
        val text = link.text
        assertTrue(text, text.startsWith("SIZE 4030DIRECTION 1,0\r\nBITMAP "))
        assertTrue(text.endsWith("PRINT 1,2\r\n"))
        // The whole label is sent as a single BITMAP.
        val (numbers, data) = link.bitmaps().single()
        // the bitmap's rows follow its header whole, black dots are 0 bits
        assertEquals("PRINT 1,2\r\n", text.substringAfter(data))
        // Non-empty rows, and at least one byte other than 0xFF, which means at least one black
        // dot was drawn for the text.
        assertTrue(numbers[2] > 0 && numbers[3] > 0 && data.any { it != '\u00ff' })

        // The server's record carries the copy count and the label length in millimetres (30) as
        // strings, plus a rendered image.
        settle { TestServer.server.serials.any { it["printNumber"] == "2" } }
        val record = TestServer.server.serials.last()
        assertEquals("30", record["printfLength"])
        assertTrue((record["printContentImage"] as ByteArray).isNotEmpty())
    }

    @Test
    fun offsetsMoveTheBitmapOnTheLabel() {
        val link = connect()
        val path = labelFile()
        printScreen(path).second.click(R.id.tv_print)
        settle { link.printed == 1 }
        // x, y, bytes a row and rows of the bitmap before any offset is set.
        val before = link.bitmaps().single().first

        val more = Robolectric.buildActivity(PrintSettingsMoreActivity::class.java).setup().get()
        val add = more.findViewById<View>(R.id.iv_horizontal_offset_add)!!
        add.performClick()
        // clicks closer than 100 ms count once
        add.performClick()
        idleAwhile(200)
        add.performClick()
        more.findViewById<View>(R.id.iv_vertical_offset_add)!!.performClick()
        assertEquals("1.0", more.findViewById<TextView>(R.id.tv_horizontal_offset)!!.text.toString())
        // the right title resets what is on screen only; saving stores it
        titleBar(more.window.decorView)!!.rightView.performClick()
        // The reset also clears the vertical step clicked above, which is why y does not change
        // below.
        assertEquals("0.0", more.findViewById<TextView>(R.id.tv_horizontal_offset)!!.text.toString())
        // Spaces the clicks apart so both count, making the horizontal offset 1.0 again before
        // saving.
        idleAwhile(200)
        add.performClick()
        idleAwhile(200)
        add.performClick()
        more.findViewById<View>(R.id.tv_offset_save)!!.performClick()
        assertTrue(more.isFinishing)

        // A newly opened print screen picks up the saved offset.
        printScreen(path).second.click(R.id.tv_print)
        settle { link.printed == 2 }
        val after = link.bitmaps().last().first
        // 1 mm at 8 dots a mm
        assertEquals(before[0] + 8, after[0])
        assertEquals(before[1], after[1])
    }

    @Test
    fun aSerialPrintsEachNumberAndCanBeCancelled() {
        val link = connect()
        val (_, screen) = printScreen(labelFile(serial = true))
        // Two adds make 3 serial labels, each sent as its own job with one copy.
        screen.click(R.id.iv_count_add, 2)
        screen.click(R.id.tv_print)
        settle { screen.printDialog?.getStatus() == PrintDialog.Status.FINISH }
        assertEquals(3, link.printed)
        // Each serial number renders different bitmap data, so 3 jobs give 3 distinct bitmaps.
        assertEquals(3, link.bitmaps().map { it.second }.distinct().size)
        assertTrue(link.text.endsWith("PRINT 1,1\r\n"))

        // Waits for the dialog to close before starting the next run.
        settle { !screen.printDialog!!.isShowing }
        screen.click(R.id.iv_count_add, 2)
        screen.click(R.id.tv_print)
        settle { link.printed == 4 }
        screen.printDialog!!.findViewById<View>(R.id.tv_cancel)!!.performClick()
        idleAwhile(3000)
        // A full second run would bring the total to 8; staying below 8 shows that cancel stopped
        // the run.
        assertTrue(link.printed < 8)
        assertEquals(PrintDialog.Status.CANCEL, screen.printDialog!!.getStatus())
    }

    @Test
    fun aSerialPausesAndContinues() {
        val link = connect()
        val (_, screen) = printScreen(labelFile(serial = true))
        screen.click(R.id.iv_count_add, 2)
        screen.click(R.id.tv_print)
        settle { link.printed == 1 }
        val pause = screen.printDialog!!.findViewById<TextView>(R.id.tv_pause_or_continue)!!
        // The button's text changes to "continue" at once, while labels already sent may still
        // arrive.
        pause.performClick()
        assertEquals(app.getString(R.string.print_dialog_continue), pause.text.toString())
        idleAwhile(3000)
        val paused = link.printed
        // Paused before all three were sent; the next 1.5 s must add none.
        assertTrue(paused < 3)
        idleAwhile(1500)
        assertEquals(paused, link.printed)
        pause.performClick()
        settle { screen.printDialog!!.getStatus() == PrintDialog.Status.FINISH }
        // Continuing finishes the run with exactly 3 jobs, so none is repeated or lost.
        assertEquals(3, link.printed)

        // continued before the paused label's answer, the run goes on once from the next label
        settle { !screen.printDialog!!.isShowing }
        // Prints the same 3 labels again, so the totals run from 4 to 6.
        screen.click(R.id.tv_print)
        settle { link.printed == 4 }
        pause.performClick()
        pause.performClick()
        settle { screen.printDialog!!.getStatus() == PrintDialog.Status.FINISH }
        idleAwhile(2500)
        // After pausing and continuing at once, the run still ends at 6: no label was sent twice.
        assertEquals(6, link.printed)
    }

    @Test
    fun aLostOrRefusedLinkReportsFailure() {
        val link = connect()
        val (_, screen) = printScreen(labelFile(serial = true))
        screen.click(R.id.iv_count_add, 2)
        screen.click(R.id.tv_print)
        settle { link.printed == 1 }
        // the printer goes off: the link reads its end
        printerOff(link.socket)
        // The printer going off during a run shows DISCONNECTED in the dialog and drops the
        // manager's link.
        settle { screen.printDialog!!.getStatus() == PrintDialog.Status.DISCONNECTED }
        assertFalse(manager.isConnected())

        // with no printer the print button asks for one
        screen.click(R.id.tv_print)
        settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.print_settings_connect_first) }
        // Besides the toast, the print button opens the device screen.
        assertEquals(BlueConnectActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // a printer that refuses the link
        val devices = Robolectric.buildActivity(BlueConnectActivity::class.java).setup().get()
        val list = devices.findViewById<RecyclerView>(R.id.rv_blue_devices)!!
        rows(list)[0].performClick()
        // the link waits 200 ms before it connects; the shadow throws its exception on a closed socket
        socket().apply { shadowOf(this).setConnectException(IOException("refused")); close() }
        // A refused connect shows the failure toast and leaves the row showing its address rather
        // than the connected text.
        settle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.blue_connect_fail) }
        assertFalse(manager.isConnected())
        assertEquals("11:22:33:44:55:66", rows(list)[0].text(R.id.tv_device_status))
    }

    @Test
    fun anUnreadableLabelClosesThePrintScreenAndTellsTheCaller() {
        // A JSON file holding only an empty object, which the print screen cannot load as a label.
        val path = Files.createTempFile("label", ".json").toFile().apply { writeText("{}") }.absolutePath
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        PrintSettingsActivity.start(host, path, object : PrintSettingsActivity.OnTemplateAnalysisFailListener {
            override fun onTemplateAnalysisFail(filePath: String?) { failedPath = filePath }
        })
        // Started for a result here, so the screen's result can be handed back to trigger the
        // failure listener.
        val started = shadowOf(host).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(PrintSettingsActivity::class.java, started.intent).setup().get()
        // The screen finishes by itself after showing the failure toast.
        settle { screen.isFinishing }
        assertEquals(app.getString(R.string.template_details_analysis_fail), ShadowToast.getTextOfLatestToast())
        val result = shadowOf(screen)
        // Delivering the result is what makes the listener receive the path.
        shadowOf(host).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertEquals(path, failedPath)
    }

    @Test
    fun thePreviewShowsEverySerialAndReturnsTheChosenOne() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        var chosen: Int? = null
        // With these arguments the preview lists labels numbered 1 to 3.
        PrintPreviewAllActivity.start(host, 400, 300, 1, 3, labelFile(serial = true), null) { chosen = it }
        val started = shadowOf(host).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(PrintPreviewAllActivity::class.java, started.intent).setup().get()
        val list = preview.findViewById<RecyclerView>(R.id.rv_previews)!!
        settle { list.adapter!!.itemCount == 3 }
        val rows = rows(list)
        assertEquals(listOf("1", "2", "3"), rows.map { it.text(R.id.tv_preview_number) })
        // Clicking the second row ends the preview with RESULT_OK and the number 2.
        rows[1].performClick()
        val result = shadowOf(preview)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        shadowOf(host).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertEquals(2, chosen)

        // 31 numbers: 10 at first, then 20 more on load-more, and the last one after that
        PrintPreviewAllActivity.start(host, 400, 300, 1, 31, labelFile(serial = true), null) {}
        val many = Robolectric.buildActivity(PrintPreviewAllActivity::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        val adapter = many.findViewById<RecyclerView>(R.id.rv_previews)!!.adapter as PreviewAdapter
        val refresh = many.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.srl_preview_refresh)!!
        settle { adapter.itemCount == 10 }
        // Called directly, as the refresh layout would call it when the user scrolls to the end.
        many.onLoadMore(refresh)
        settle { adapter.itemCount == 30 }
        assertFalse(adapter.isLastPage())
        many.onLoadMore(refresh)
        settle { adapter.itemCount == 31 }
        assertTrue(adapter.isLastPage())
        // Positions are 1-based: item index 30 is serial 31.
        assertEquals(31, adapter.getItem(30).serializePosition)
    }
}
