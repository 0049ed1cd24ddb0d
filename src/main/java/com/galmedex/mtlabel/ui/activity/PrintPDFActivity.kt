/*
 * Shows a PDF, passed by path, in a horizontally swiping viewer and turns the page on screen into
 * a PNG that goes to the label editor, either directly or after a crop screen. initView sets up
 * and loads the viewer and registers this activity for load, page-change and page-error callbacks.
 * initData opens a loading dialog that loadComplete closes. Both export paths write the viewer
 * bitmap to a new file in the default template directory, named by a generated id. They then call
 * openLabelEditor, and when the editor reports a saved path, that path becomes this screen's
 * result before it finishes.
 */
package com.galmedex.mtlabel.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PathUtils
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.hjq.toast.Toaster
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.utils.ExcelFileUtils
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import java.io.File

class PrintPDFActivity : AppActivity(), OnLoadCompleteListener, OnPageErrorListener, OnPageChangeListener {
    private val pdfView: PDFView? by lazy { findViewById(R.id.pdfView) }
    private val cropButton: AppCompatButton? by lazy { findViewById(R.id.tailorBtn) }
    private val currentPageView: AppCompatTextView? by lazy { findViewById(R.id.tv_current_page) }
    private val rotateButton: AppCompatButton? by lazy { findViewById(R.id.rotateBtn) }

    /**
     * Filled in by initView from the intent extra; onRightClick uses its name, without extension,
     * as the base of the editor file name.
     */
    private var filePath: String = ""
    /**
     * Zero-based index kept up to date by onPageChanged; startCrop appends it to the cropped
     * file's name.
     */
    private var currentPage: Int? = 0
    private var printDirection = 0
    /**
     * Grows by 90 on each rotate tap and never wraps, so after four taps it is 360.
     */
    var rotation = 0f
    /**
     * The label size starts at 100 by 120 and is capped by maxWidth and maxHeight before it
     * reaches the editor, so a width of 250 would arrive as 200.
     */
    private var labelWidth = 100
    private var labelHeight = 120
    private  val maxWidth = 200
    private val maxHeight = 200

    companion object {
        private const val EXTRA_FILE_PATH = "filePath"
        fun start(activity: BaseActivity, filePath: String) {
            val intent = Intent(activity, PrintPDFActivity::class.java).apply {
                putExtra(EXTRA_FILE_PATH, filePath)
            }
            activity.startActivity(intent)
        }
    }

    /**
     * Holds the same string as EXTRA_FILE_PATH, which is why initView finds the path that start
     * put in the intent.
     */
    val filePathKey = "filePath"
    override fun onPageError(page: Int, t: Throwable?) {
        // The toast shows the failing page number and the throwable's text.
        Toaster.show("$page :$t")
    }

    override fun getLayoutId(): Int = R.layout.print_pdf_activity
    override fun initView() {
        // The !! throws if the extra is missing; an empty path skips loading and leaves the title
        // and page label unset.
        filePath = intent.getStringExtra(filePathKey)!!
        if (!TextUtils.isEmpty(filePath)) {
            title = FileUtils.getFileName(filePath)
            pdfView!!.apply {
                fromFile(File(filePath)).defaultPage(0).enableAnnotationRendering(true).enableAntialiasing(true).enableDoubletap(false).swipeHorizontal(true).pageSnap(true)
                    .autoSpacing(true).pageFling(true).scrollHandle(null)
                    .pageFitPolicy(FitPolicy.WIDTH).onLoad(this@PrintPDFActivity)
                    .onPageChange(this@PrintPDFActivity).onPageError(this@PrintPDFActivity).load()


            }
            // With zero pages the label reads page 0 of 0; otherwise it starts at 1, e.g. 1 of 3.
            // Later updates come from onPageChanged.
            val numberOfPages = pdfView?.getPageCount() ?: 0
            currentPageView?.apply {
                text = getString(R.string.page_n_of_m).format(if (numberOfPages == 0) 0 else 1, numberOfPages)
            }
        }
    }

    override fun initData() {
        // The dialog stays up until loadComplete hides it.
        showDialog(getString(R.string.common_loading))
        setOnClickListener(cropButton, rotateButton)
    }

    // Saves the shown page as a PNG and opens it in the crop screen before editing.
    private fun startCrop() {
        showDialog(getString(R.string.common_loading), 1000L)
        // File creation and the PNG write run on the IO dispatcher; only hiding the dialog and
        // opening the crop screen switch back to Main. If the save returns false, nothing further
        // happens.
        lifecycleScope.launch(Dispatchers.IO) {
            pdfView?.apply {
                val path = TemplateFileManager.getDefaultTemplateDir()
                val name = PathAndGeometryUtils.generateUuid()
                val file = File(PathUtils.join(path, name))
                if (!file.exists())
                    file.createNewFile()
                val result = ImageUtils.save(
                    pdfView?.getBitmap(), file, Bitmap.CompressFormat.PNG)
                if (result) {
                    withContext(Dispatchers.Main) {
                        hideDialog()
                        ImageCropActivity.start(this@PrintPDFActivity, file, object : ImageCropActivity.CropCallback {
                            override fun onCropError(details: String) {
                                toast(details)
                            }
                            override fun onCropSuccess(fileUri: Uri, fileName: String) {
                                val outPutFilePath = ExcelFileUtils.getFilePathFromUri(getContext(), fileUri)
                                // The name is the cropped file's name plus the zero-based page,
                                // e.g. index 2 adds "_2".
                                openLabelEditor(outPutFilePath, FileUtils.getFileNameNoExtension(outPutFilePath)+"_"+currentPage)
                            }
                        })
                    }
                }
            }
        }
    }
    private fun openLabelEditor(filePath: String, name: String) {
        // The width and height are capped here, so the editor never receives more than 200 for
        // either.
        LabelEditActivity.start(
            this@PrintPDFActivity,
            filePath,
            name,
            labelWidth.coerceAtMost(maxWidth),
            labelHeight.coerceAtMost(maxHeight),
            printDirection,
            object : LabelEditActivity.OnTemplateChangedListener {
                override fun onTemplateSucceed(filePath: String?, isDeleted: Boolean) {
                    if (filePath != null) {
                        // The result extra carries the saved file path under the "filePath" key.
                        // If the path is null no result is set, so the caller gets the default
                        // RESULT_CANCELED. The screen finishes in both cases.
                        setResult(RESULT_OK, Intent().apply { putExtra(EXTRA_FILE_PATH, filePath) })
                    }
                    finish()
                }
            }
        )
    }
    override fun onClick(v: View) {
        if(v == cropButton){
            startCrop()
        }else if(v == rotateButton){
            // Rotates the whole PDFView widget, not the page content inside it.
            rotation+=90f
            pdfView?.setRotation(rotation)
        }
    }
    override fun onPageChanged(page: Int, pageCount: Int) {
        currentPage = page
        runOnUiThread {
            currentPageView?.apply {
                // The page index is zero-based, so index 0 of 5 shows as 1 of 5. The text update
                // is posted to the UI thread.
                text = getString(R.string.page_n_of_m).format(page + 1, pageCount)
            }
        }
    }

    // Saves the shown page as a PNG and opens it directly in the label editor.
    override fun onRightClick(v: View) {
        showDialog(getString(R.string.common_loading), 1000L)
        lifecycleScope.launch(Dispatchers.IO) {
            // Unlike startCrop, the file write and the save run on Main here, and the save result
            // is not checked before the editor opens.
            withContext(Dispatchers.Main) {
                hideDialog()
                pdfView?.apply {
                    val path = TemplateFileManager.getDefaultTemplateDir()
                    val name = PathAndGeometryUtils.generateUuid()
                    val file = File(PathUtils.join(path, name))
                    if (!file.exists())
                        file.createNewFile()
                    ImageUtils.save(pdfView?.getBitmap(), file, Bitmap.CompressFormat.PNG)
                    val index = getCurrentPage()
                    // For a source named report.pdf on page index 1, this gives report_1.
                    val fileName = FileUtils.getFileNameNoExtension(filePath)+"_"+index
                    openLabelEditor(file.absolutePath, fileName)
                }
            }

        }
    }

    override fun loadComplete(nbPages: Int) {
        // Closes the loading dialog opened in initData once the document has loaded.
        hideDialog()
    }
}
