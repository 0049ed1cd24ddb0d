/*
 * Renders a label at successive serial numbers into JPEG thumbnails, shows them in a pageable
 * list, and returns the number the user taps to the caller. The label comes from either a template
 * file path or a JSON LabelModel file. Once it loads, a first page of up to 10 numbers is
 * rendered, starting at the caller's position. Pull-to-refresh renders the numbers before the
 * loaded window and prepends them, and load-more renders the numbers after it and appends them.
 * Rendering runs on the IO dispatcher, one number at a time, and the window bounds change only on
 * the main thread just before the callback.
 */
package com.galmedex.mtlabel.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.galmedex.mtlabel.app.AppActivity

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.galmedex.base.BaseActivity
import com.galmedex.base.BaseAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.adapter.PreviewAdapter
import com.galmedex.mtlabel.ui.model.LabelModel
import com.galmedex.mtlabel.ui.model.PreviewModel
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.galmedex.mtlabel.ui.widget.LabelView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import com.galmedex.mtlabel.http.gson.GsonProvider

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class PrintPreviewAllActivity : AppActivity(), OnRefreshListener, OnLoadMoreListener {
    /**
     * Off-screen view that is never added to the layout; initView sizes it from the intent extras
     * so it can be drawn and captured on its own.
     */
    private lateinit var labelView: LabelView
    private lateinit var adapter: PreviewAdapter
    private val previewCountView by lazy { findViewById<TextView?>(R.id.tv_preview_count) }
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout?>(R.id.srl_preview_refresh) }
    private val previewRecycler by lazy { findViewById<RecyclerView?>(R.id.rv_previews) }

    /**
     * Highest serial number that can be previewed, which is why load-more ranges are capped at
     * totalPreviewCount + 1.
     */
    private var totalPreviewCount = 0
    /**
     * Single permit shared by every loadData run, so only one serial number is applied to
     * labelView and captured at a time.
     */
    private val loadMutex = Semaphore(1)
    /**
     * pageSize is used only for the first page; refresh and load-more fall back to
     * defaultPageSize.
     */
    private val pageSize = 10
    private val defaultPageSize = 20
    /**
     * loadedStart is inclusive and loadedEnd exclusive, so together they form the half-open range
     * of numbers already rendered.
     */
    private var loadedStart = 1
    private var loadedEnd = 1
    private var serializePosition = 1

    override fun getLayoutId(): Int {
        return R.layout.print_preview_all_activity
    }

    /**
     * Uses labelView and adapter created in initView, so it must run after that method.
     */
    override fun initData() {
        previewRecycler?.adapter = adapter
        // A template file path takes priority; the serialized model path is tried only when it is
        // absent.
        val filePath = getString(FILE_PATH_KEY)
        if (filePath != null) {
            showDialog()
            labelView.loadLabel(filePath) {
                if (it == LabelView.SaveResult.SUCCESS) {
                    loadData(loadMore = true, pageSize = pageSize) { result ->
                        adapter.addData(result)
                        hideDialog()
                    }
                } else {
                    hideDialog()
                    showParseError(it == LabelView.SaveResult.FAIL_OOM)
                }
            }
        } else {
            val labelModelPath = getString(LABEL_MODEL_PATH_KEY)
            if (labelModelPath != null) {
                val file = File(labelModelPath)
                if (file.exists()) {
                    showDialog()
                    // Reading and parsing the JSON happen off the main thread, and loading the
                    // model into the view switches back to Main.
                    lifecycleScope.launch(Dispatchers.IO) {
                        val json = file.readText()
                        val labelModel = GsonProvider.getSingletonGson().fromJson(json, LabelModel::class.java)
                        withContext(Dispatchers.Main) {
                            labelView.loadLabelModel(labelModel) {
                                if (it == LabelView.SaveResult.SUCCESS) {
                                    loadData(loadMore = true, pageSize = pageSize) { result ->
                                        adapter.addData(result)
                                        hideDialog()
                                    }
                                } else {
                                    hideDialog()
                                    showParseError(it == LabelView.SaveResult.FAIL_OOM)
                                }
                            }
                        }
                    }
                    // Skips the fallback error below; this is reached only when the model file
                    // exists.
                    return
                }
            }
            // Reached when neither path is given or the model file does not exist.
            showParseError(false)
        }
    }

    private fun showParseError(isOutOfMemory: Boolean) {
        toast(
            if (isOutOfMemory) R.string.template_details_template_too_large_parse_fail
            else R.string.template_details_analysis_fail
        )
        // The delay leaves the toast visible before closing; with no data intent set, the caller's
        // listener receives null.
        postDelayed({
            setResult(-2)
            onBackPressed()
        }, 1500)
    }

    override fun initView() {
        if (!::labelView.isInitialized) {
            labelView = LabelView(this)
        }
        val width = getInt(LABEL_VIEW_WIDTH_KEY)
        val height = getInt(LABEL_VIEW_HEIGHT_KEY)
        // Manual layout gives the detached view its size, so captures come out at width by height.
        labelView.layout(0, 0, width, height)

        serializePosition = getInt(SERIALIZE_POSITION_KEY, 1)
        totalPreviewCount = getInt(PREVIEW_COUNT_KEY)
        // With total 50 and position 15, both bounds start at 15 and the first page renders 15 to
        // 24; with total 8, both start at 1 and the first page renders 1 to 8.
        loadedStart = if (totalPreviewCount <= pageSize) 1 else serializePosition
        loadedEnd = if (totalPreviewCount <= pageSize) 1 else serializePosition
        if (!::adapter.isInitialized) {
            adapter = PreviewAdapter(this, serializePosition)
        }

        previewCountView?.text = getString(R.string.print_preview_count, totalPreviewCount)
        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.setOnLoadMoreListener(this)
        adapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(
                recyclerView: RecyclerView?,
                itemView: View?,
                position: Int
            ) {
                val previewModel = adapter.getItem(position) as PreviewModel
                // Hands the tapped preview's serial number back through the result intent.
                setResult(RESULT_OK, Intent().putExtra(SERIALIZE_POSITION_KEY, previewModel.serializePosition))
                onBackPressed()
            }
        })

        findViewById<View>(R.id.iv_close)?.setOnClickListener { v ->
            onBackPressed()
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        showDialog(1000L)
        // Renders numbers below loadedStart and puts them in front of the existing items: starting
        // at 15, it renders 1 to 14 and loadedStart becomes 1.
        loadData(loadMore = false) { result ->
            adapter.setData(result + adapter.getData())
            hideDialog()
            refreshLayout.finishRefresh()
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(loadMore = true) { result ->
            adapter.addData(result)
            // The list ends once loadedEnd passes the total: with total 50, loading 45 to 50 sets
            // loadedEnd to 51, which is greater than 50.
            adapter.setLastPage(loadedEnd > totalPreviewCount)
            refreshLayout.setNoMoreData(adapter.isLastPage())
            refreshLayout.finishLoadMore()
        }
    }

    private fun loadData(
        loadMore: Boolean,
        pageSize: Int = defaultPageSize,
        callback: (List<PreviewModel>) -> Unit
    ) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Load-more continues from loadedEnd, and refresh reaches back one page from
            // loadedStart but never below 1; for example, loadedEnd 25 with page size 20 and total
            // 50 gives 25 until 45.
            val start =
                if (loadMore) loadedEnd else (loadedStart - pageSize).coerceAtLeast(1)
            val end =
                if (loadMore) (loadedEnd + pageSize).coerceAtMost(totalPreviewCount + 1) else loadedStart
            val previewModels = mutableListOf<PreviewModel>()
            // The range is half-open and may be empty; a refresh when loadedStart is already 1
            // gives start 1 and end 1 and renders nothing.
            for (serializeNumber in start until end) {
                // Released once the label view has been redrawn, so each number is rendered in turn
                loadMutex.acquire()
                labelView.applySerializePosition(serializeNumber, false)
                // The listener removes itself so the permit is released only once for each number
                // applied.
                labelView.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
                    override fun onDraw() {
                        labelView.removeOnDrawListener(this)
                        loadMutex.release()
                    }
                })
                val bitmap = BitmapHelper.captureView(labelView, true)
                val previewDir = TemplateFileManager.getPreviewImagesDir()
                // A fresh UUID name keeps each capture from overwriting earlier previews in the
                // shared directory.
                val previewImageFile = File(previewDir, PathAndGeometryUtils.generateUuid())
                ImageUtils.save(
                    bitmap,
                    previewImageFile,
                    Bitmap.CompressFormat.JPEG
                )
                previewModels.add(PreviewModel(serializeNumber, previewImageFile.absolutePath))
            }
            withContext(Dispatchers.Main) {
                // Only the bound on the loaded side moves, so refresh and load-more extend the
                // window independently.
                if (loadMore) loadedEnd = end else loadedStart = start
                callback(previewModels)
            }
        }
    }

    override fun onBackPressed() {
        finishAfterTransition()
        overridePendingTransition(-1, R.anim.slide_out_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter animation is set before super.onCreate so it applies to this activity's
        // opening.
        overridePendingTransition(R.anim.slide_in_up, R.anim.anim_page_stay)
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val LABEL_VIEW_WIDTH_KEY = "labelViewWidth"
        private const val LABEL_VIEW_HEIGHT_KEY = "labelViewHeight"
        private const val SERIALIZE_POSITION_KEY = "serializePosition"
        private const val PREVIEW_COUNT_KEY = "previewCount"
        private const val FILE_PATH_KEY = "filePath"
        private const val LABEL_MODEL_PATH_KEY = "labelModelPath"

        @AppLog
        fun start(
            activity: BaseActivity,
            labelViewWidth: Int,
            labelViewHeight: Int,
            serializePosition: Int,
            previewCount: Int,
            filePath: String?,
            labelModelPath: String?,
            listener: OnPreviewListener?
        ) {
            val intent = Intent(activity, PrintPreviewAllActivity::class.java).apply {
                putExtra(LABEL_VIEW_WIDTH_KEY, labelViewWidth)
                putExtra(LABEL_VIEW_HEIGHT_KEY, labelViewHeight)
                putExtra(SERIALIZE_POSITION_KEY, serializePosition)
                putExtra(PREVIEW_COUNT_KEY, previewCount)
                putExtra(FILE_PATH_KEY, filePath)
                putExtra(LABEL_MODEL_PATH_KEY, labelModelPath)
            }
            // The listener is called whatever the result code is.
            activity.startActivityForResult(
                intent, object : BaseActivity.ActivityResultListener {
                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                        // The listener gets null when no data intent was set (back press or parse
                        // failure), the tapped number after a selection, and -1 only if the extra
                        // is missing.
                        listener?.onPreviewSelected(data?.getIntExtra(SERIALIZE_POSITION_KEY, -1))
                    }
                }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Deletes every file in the preview directory, removing the JPEGs written by all loadData
        // runs.
        FileUtils.deleteFilesInDir(TemplateFileManager.getPreviewImagesDir())
    }

    /**
     * Being a fun interface, it lets callers pass a lambda to start.
     */
    fun interface OnPreviewListener {
        fun onPreviewSelected(serializePosition: Int?)
    }
}
