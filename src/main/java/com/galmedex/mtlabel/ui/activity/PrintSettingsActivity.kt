/*
 * Shows a label preview, lets the user set copies (1 to 999) and density (1 to 5), and prints the
 * label. initData loads the label from a file path or, failing that, from an exported label model.
 * A failed load closes the screen through showAnalysisFailure. print() needs a connected printer.
 * A plain label prints all copies through printCopies on an IO coroutine. A serialized label is
 * printed one position at a time through startPrintSerialize, which uses startedPage to ignore a
 * second start of the same position. refreshPrintControls redraws the counters and shows the
 * page-range inputs once the label has a sheet.
 */
package com.galmedex.mtlabel.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.label.LabelElement
import com.blankj.utilcode.util.ImageUtils
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.bluetooth.BluetoothPrinterManager
import com.galmedex.mtlabel.http.api.SubmitPrintContentApi
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.printer.LabelPrinter
import com.galmedex.mtlabel.ui.dialog.PrintDialog
import com.galmedex.mtlabel.ui.widget.LabelView
import com.hjq.http.EasyHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 *    desc   : 打印设置：标签预览、份数、浓度、页码范围、打印
 */
class PrintSettingsActivity : AppActivity() {

    /**
     * Only this view is forced non-null. The other views are nullable, so a layout without them
     * just skips their updates.
     */
    val labelView: LabelView by lazy { findViewById(R.id.lv_print_label)!! }
    private val countView: TextView? by lazy { findViewById(R.id.tv_print_count) }
    private val densityView: TextView? by lazy { findViewById(R.id.tv_print_density) }
    private val rangeLayout: View? by lazy { findViewById(R.id.ll_print_range) }
    private val rangeCheck: CheckBox? by lazy { findViewById(R.id.cb_page_range) }
    private val rangeStartView: EditText? by lazy { findViewById(R.id.et_range_start) }
    private val rangeEndView: EditText? by lazy { findViewById(R.id.et_range_end) }

    /**
     * Shared printer and connection instances; print() stops early while bluetoothClient reports
     * no connection.
     */
    val printerManager = LabelPrinter.instance
    val bluetoothClient = BluetoothPrinterManager.getInstance()

    /** 1..5; the threshold is 128 at 1 and 25 more for each level. */
    var printDensity = 3
    /** Copies of a plain label; with serials, the number of serials (or the copies of each page of a range). */
    var printCount = 1
    /**
     * Set in print() only for a serialized label whose page-range box is checked; it decides the
     * end bound, the dialog total and the copies per page.
     */
    var isPageRangeEnabled = false
    var rangeStart = 1
    var rangeEnd = 1
    /**
     * The resume button in the print dialog continues from currentPage + 1.
     */
    var currentPage = 1
    /**
     * showPrintDialog does nothing while this is null; onDestroy dismisses it.
     */
    var printDialog: PrintDialog? = null
    /** The position last started in this run: continue and the paused label's late answer both start the next one. */
    private var startedPage = 0

    override fun getLayoutId(): Int = R.layout.print_settings_activity

    override fun initView() {
        setOnClickListener(R.id.iv_count_reduce, R.id.iv_count_add, R.id.iv_density_reduce, R.id.iv_density_add, R.id.tv_print)
        refreshPrintControls()
    }

    override fun initData() {
        showDialog()
        // A file path takes precedence; the label model path is read only when no file path was
        // passed.
        val filePath = getString(FILE_PATH_KEY)
        if (filePath != null) {
            // Posted, so the label is fitted into the laid-out view.
            labelView.post {
                labelView.setTouchEnabled(false)
                labelView.loadLabel(filePath, null, PrintLabelResultHandler(labelView, this, filePath))
            }
            return
        }
        val labelModelPath = getString(LABEL_MODEL_PATH_KEY)
        // A missing path or a file that does not exist fails at once, reported as a plain failure
        // rather than out-of-memory.
        if (labelModelPath == null || !File(labelModelPath).exists()) {
            hideDialog()
            showAnalysisFailure(labelModelPath, false)
            return
        }
        // The model file is read off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            loadLabelModel(this@PrintSettingsActivity, File(labelModelPath), labelModelPath)
        }
    }

    override fun onRightClick(view: View) {
        startActivity(PrintSettingsMoreActivity::class.java)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Each step is clamped, e.g. reducing a count of 1 keeps 1, and adding to 999 keeps
            // 999.
            R.id.iv_count_reduce -> printCount = (printCount - 1).coerceAtLeast(1)
            R.id.iv_count_add -> printCount = (printCount + 1).coerceAtMost(999)
            R.id.iv_density_reduce -> printDensity = (printDensity - 1).coerceAtLeast(1)
            R.id.iv_density_add -> printDensity = (printDensity + 1).coerceAtMost(5)
            R.id.tv_print -> print()
        }
        // Runs after every click, including print, so the counters always show the clamped values.
        refreshPrintControls()
    }

    private fun print() {
        if (!bluetoothClient.isConnected()) {
            toast(R.string.print_settings_connect_first)
            startActivity(BlueConnectActivity::class.java)
            return
        }
        // A label with no controls, or none serialized, takes the plain copies path.
        val serialized = labelView.controls.any { it.serializeType != LabelElement.SerializeType.NONE }
        isPageRangeEnabled = serialized && rangeCheck?.isChecked == true
        if (isPageRangeEnabled) {
            // With no sheet, the upper bound is Int.MAX_VALUE, so the range is limited only from
            // below.
            val last = labelView.currentSheet?.capable ?: Int.MAX_VALUE
            // Empty or non-numeric input becomes 1, and the value is clamped into 1..last, e.g.
            // "12" with capable 10 gives 10.
            rangeStart = (rangeStartView?.text?.toString()?.toIntOrNull() ?: 1).coerceIn(1, last)
            // The end defaults to last and is never below the start, e.g. start 4 and end "2"
            // gives 4..4.
            rangeEnd = (rangeEndView?.text?.toString()?.toIntOrNull() ?: last).coerceIn(rangeStart, last)
        }
        if (serialized) {
            // The first position is at least 1, so resetting to 0 lets the first start pass the
            // duplicate check.
            startedPage = 0
            startPrintSerialize(if (isPageRangeEnabled) rangeStart else 1)
        } else {
            showDialog()
            // printCopies hides the loading dialog when the printer answers.
            lifecycleScope.launch(Dispatchers.IO) { printCopies(printCount) }
        }
    }

    /** Shows the label at [position] and prints it, once a run; past the last page the run finishes. */
    fun startPrintSerialize(position: Int) {
        // Runs on the main thread, so startedPage is read and written in one order for every
        // caller.
        lifecycleScope.launch(Dispatchers.Main) {
            // A second request for the same position is dropped, e.g. when resume and a late
            // printer answer both ask for position 5.
            if (position == startedPage) return@launch
            startedPage = position
            // A position past the end bound leaves the label unchanged but is still handed on.
            if (position <= (if (isPageRangeEnabled) rangeEnd else printCount)) {
                labelView.applySerializePosition(position, true)
            }
            printSerializeCoroutine(position)
        }
    }

    fun showPrintDialog(position: Int) {
        val dialog = printDialog ?: return
        dialog.setStatus(PrintDialog.Status.ING)
        // Total pages, e.g. a range of 3..7 gives 5; without a range it is printCount.
        dialog.setTotal(if (isPageRangeEnabled) rangeEnd - rangeStart + 1 else printCount)
        dialog.setCopies(if (isPageRangeEnabled) printCount else 1)
        // Progress counts from the range start, e.g. position 5 in 3..7 shows 3.
        dialog.setProgress(if (isPageRangeEnabled) position - rangeStart + 1 else position)
        dialog.setListener(object : PrintDialog.PrintDialogListener {
            override fun onRetry(dialog: PrintDialog?) {}

            override fun onResume(dialog: PrintDialog?) {
                startPrintSerialize(currentPage + 1)
            }
        })
        dialog.show()
    }

    /** Sends the print record: copies, label length and the label's picture. Called off the main thread. */
    fun submitPrintRequest(count: Int, length: Int) {
        // The file has a fixed name in the cache directory, so each call overwrites the last
        // picture.
        val image = File(cacheDir, "printContent.png")
        ImageUtils.save(BitmapHelper.captureView(labelView, true), image, Bitmap.CompressFormat.PNG)
        val api = SubmitPrintContentApi()
        api.setPrintNumber(count)
        api.setPrintfLength(length)
        api.setPrintContentImage(image)
        // The result is handled by PrintRecordCallback.
        EasyHttp.post(this).api(api).request(PrintRecordCallback())
    }

    fun refreshPrintControls() {
        countView?.text = printCount.toString()
        densityView?.text = printDensity.toString()
        val sheet = labelView.currentSheet
        // The inputs are filled only the first time the range section becomes visible, so later
        // refreshes keep what the user typed.
        if (sheet != null && rangeLayout?.isVisible == false) {
            rangeLayout?.isVisible = true
            rangeStartView?.setText("1")
            rangeEndView?.setText(sheet.capable.toString())
        }
    }

    /** Tells of a label that cannot be read, then closes with result -2 and the file path. */
    fun showAnalysisFailure(path: String?, isOom: Boolean) {
        toast(if (isOom) R.string.template_details_template_too_large_parse_fail else R.string.template_details_analysis_fail)
        // The delay of 1500 ms lets the toast show before the screen closes; the "filePath" extra
        // may be null.
        postDelayed({
            setResult(-2, Intent().putExtra("filePath", path))
            finish()
        }, 1500)
    }

    fun runOnUi(action: () -> Unit) {
        runOnUiThread(action)
    }

    /**
     * The print dialog is dismissed before the activity goes, so it does not outlive the window.
     */
    override fun onDestroy() {
        printDialog?.dismiss()
        super.onDestroy()
    }

    interface OnTemplateAnalysisFailListener {
        fun onTemplateAnalysisFail(filePath: String?)
    }

    companion object {
        /**
         * The same "filePath" key names the path in the failure result.
         */
        private const val FILE_PATH_KEY = "filePath"
        private const val LABEL_MODEL_PATH_KEY = "labelModelPath"

        /** Prints a label file; the listener hears of a file that cannot be read. */
        fun start(activity: BaseActivity, path: String?, listener: OnTemplateAnalysisFailListener?) {
            val intent = Intent(activity, PrintSettingsActivity::class.java).putExtra(FILE_PATH_KEY, path)
            // The listener is wrapped in AnalysisFailResultListener, which receives this
            // activity's result.
            activity.startActivityForResult(intent, AnalysisFailResultListener(listener))
        }

        /** Prints a label exported by LabelView.exportToFile. */
        fun startWithLabelModel(activity: BaseActivity, labelModelPath: String?, listener: OnTemplateAnalysisFailListener?) {
            val intent = Intent(activity, PrintSettingsActivity::class.java).putExtra(LABEL_MODEL_PATH_KEY, labelModelPath)
            activity.startActivityForResult(intent, AnalysisFailResultListener(listener))
        }
    }
}
