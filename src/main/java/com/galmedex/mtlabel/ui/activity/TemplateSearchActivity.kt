/*
 * Lets the user search label templates by keyword and pick one, keeping the ten most recent
 * keywords as a JSON list in MMKV. Each search lists local template files on the IO dispatcher,
 * then calls the search API and merges both on the main thread, with local matches first. The
 * merged list stays in memory, and the result adapter is fed 20 items per page as the user loads
 * more. Tapping a result opens the label editor when a goods model was passed in, after making
 * sure the file is on disk, and otherwise opens the detail screen. Both screens report changed or
 * deleted files, which update the visible rows and are passed back to the caller through the
 * activity result.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.base.action.StatusAction
import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.galmedex.base.BaseActivity
import com.galmedex.base.BaseAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.http.api.TemplateSearchApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.TemplateManager
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.adapter.SearchHistoryAdapter
import com.galmedex.mtlabel.ui.adapter.TemplateRightAdapter
import com.galmedex.mtlabel.ui.fragment.TemplateContentFragment
import com.galmedex.mtlabel.ui.model.GoodsModel
import com.galmedex.mtlabel.ui.model.TemplateModel
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.galmedex.mtlabel.widget.StatusLayout
import com.galmedex.widget.layout.WrapRecyclerView
import com.galmedex.widget.view.ClearEditText
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 模板搜索页面
 */
class TemplateSearchActivity : AppActivity(), StatusAction,
    TextView.OnEditorActionListener, com.scwang.smart.refresh.layout.listener.OnRefreshListener, com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener {
    
    /**
     * Views are looked up on first access and may be null, so every use goes through a safe call.
     */
    private val toolbar: Toolbar? by lazy { findViewById(R.id.tb_template_search_title) }
    private val statusView: StatusLayout? by lazy { findViewById(R.id.hl_status_hint) }
    private val searchEdit: ClearEditText? by lazy { findViewById(R.id.et_search) }
    private val backView: ImageView? by lazy { findViewById(R.id.iv_template_search_back) }
    private val searchButton: AppCompatTextView? by lazy { findViewById(R.id.tv_template_search_button) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.srl_search) }
    private val historyRecycler: WrapRecyclerView? by lazy { findViewById(R.id.rv_history) }
    private val resultRecycler: RecyclerView? by lazy { findViewById(R.id.rv_search) }

    private val historyAdapter = SearchHistoryAdapter(this)
    private val resultAdapter = TemplateRightAdapter(this)
    private val keyValueStore: MMKV = MMKV.defaultMMKV()

    /**
     * Holds every merged result of the last search; the adapter only ever gets page-sized slices
     * of it.
     */
    private val templateList = ArrayList<TemplateModel>()
    private val pageSize = 20
    /**
     * Number of pages in templateList, rounded up; onLoadMore compares against it to detect the
     * last page.
     */
    private var maxPage = 1

    /**
     * Read from the intent in initView; when null, tapping a result opens the detail screen
     * instead of the editor.
     */
    private var goodsModel: GoodsModel? = null
    private var historyHeadView: View? = null
    private var clearHistoryView: ImageView? = null

    override fun getLayoutId() = R.layout.template_search_activity

    override fun initData() {
        // History is stored as a JSON string array; a parse failure is only logged, and the list
        // then starts empty.
        val historyString = keyValueStore.getString(TemplateSearchActivity.HISTORY_KEY, null)
        if (historyString != null) {
            var keywords: ArrayList<String>? = null
            try {
                val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
                keywords = com.hjq.gson.factory.GsonFactory.getSingletonGson().fromJson<ArrayList<String>>(historyString, type)
            } catch (e: Exception) {
                timber.log.Timber.e(e)
            }
            if (!keywords.isNullOrEmpty()) {
                historyAdapter.setData(keywords)
            }
        }
    }

    override fun getStatusLayout() = statusView

    override fun initView() {
        // Must be read before any result can be tapped, because the result click handler branches
        // on it.
        goodsModel = getParcelable("goodsModel") as GoodsModel?

        historyAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                // A history tap behaves like a typed search: the text is filled in with the cursor
                // at its end, and the keyword moves to the front of the history.
                val keywords = historyAdapter.getItem(position)
                searchEdit?.setText(keywords)
                searchEdit?.setSelection(keywords.length)
                saveHistory(keywords)
                searchTemplateByName(keywords)
            }
        })
        historyRecycler?.adapter = historyAdapter
        // The clear button lives in the history header, so it only exists after the header is
        // added and must be found before setOnClickListener registers it below.
        historyHeadView = historyRecycler?.addHeaderView(R.layout.template_search_history_head_item)
        clearHistoryView = historyHeadView?.findViewById(R.id.iv_clear_history)

        resultAdapter.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                val templateModel = resultAdapter.getItem(position)
                if (goodsModel != null) {
                    // 有商品信息时，打开标签编辑界面
                    loadTemplateFile(templateModel) { openEditor(it, goodsModel!!) }
                } else {
                    // 打开模板详情界面
                    val catalog = if (templateModel.imageUrl == null) {
                        PathAndGeometryUtils.getParentFolderName(templateModel.filePath) ?: getString(R.string.template_details_label_type_unknown)
                    } else {
                        getString(R.string.template_details_label_type_unknown)
                    }
                    TemplateDetailActivity.start(this@TemplateSearchActivity, templateModel, TemplateContentFragment.TemplateType.SEARCH, catalog,
                        object : LabelEditActivity.OnTemplateChangedListener {
                            // Updates the matching row and records the file path and delete flag
                            // as the result; a later call replaces the earlier result.
                            override fun onTemplateSucceed(filePath: String?, deleted: Boolean) {
                                if (filePath != null) {
                                    updateTemplate(filePath, deleted)

                                    setResult(RESULT_OK, Intent().apply {
                                        putExtra("filePath", filePath)
                                        putExtra("delete", deleted)
                                    })
                                }
                            }
                        })
                }
            }
        })
        resultRecycler?.adapter = resultAdapter

        searchEdit?.setOnEditorActionListener(this)
        // Clearing the text switches back to the history view and reopens the keyboard for a new
        // query.
        searchEdit?.setOnClearClickListener(object : ClearEditText.OnClearClickListener {
            override fun onClick(view: View) {
                showKeyboard(view)
                setContentVisible(false)
            }
        })

        historyRecycler?.adjustSpanSize()
        refreshLayout?.setOnRefreshListener(this)
        refreshLayout?.setOnLoadMoreListener(this)

        com.gyf.immersionbar.ImmersionBar.setTitleBar(this, toolbar)
        setOnClickListener(backView, searchButton, clearHistoryView)
        // Showing the keyboard is deferred by 100 ms instead of being done right away in initView.
        postDelayed({ showKeyboard(searchEdit) }, 100)
    }

    /**
     * Pull-to-refresh re-runs the search with the current text but does not add it to the history.
     */
    override fun onRefresh(refreshLayout: com.scwang.smart.refresh.layout.api.RefreshLayout) {
        val keywords = searchEdit?.text?.toString()
        searchTemplateByName(keywords)
    }

    /**
     * Paging makes no network call; it appends the next slice of templateList. With 45 results,
     * maxPage is 3: page 2 adds items 20–39, page 3 adds 40–44 and turns on the no-more-data
     * state.
     */
    override fun onLoadMore(refreshLayout: com.scwang.smart.refresh.layout.api.RefreshLayout) {
        this.refreshLayout?.finishLoadMore()
        val currPage = resultAdapter.getPageNumber() + 1
        resultAdapter.setPageNumber(currPage)
        resultAdapter.addData(getCurrentPageTemplates())
        resultAdapter.setLastPage(currPage >= maxPage)
        this.refreshLayout?.setNoMoreData(resultAdapter.isLastPage())
    }

    /**
     * 防止快速重复点击
     */
    @Throttle override fun onClick(view: View) {
        // Clearing removes both the stored key and the rows on screen, so the next saveHistory
        // starts a fresh list.
        when (view) {
            clearHistoryView -> {
                keyValueStore.removeValueForKey(TemplateSearchActivity.HISTORY_KEY)
                historyAdapter.clearData()
            }
            backView -> onBackPressed()
            searchButton -> {
                val keywords = searchEdit?.text?.toString()
                // saveHistory skips blank input, but the search still runs with a blank or null
                // keyword.
                saveHistory(keywords)
                searchTemplateByName(keywords)
            }
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The IME search key goes through the search button's click path; it returns true only if
        // the button exists and a click listener ran.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return searchButton?.callOnClick() ?: false
        }
        return false
    }

    /**
     * The slice is computed from the adapter's page number. Page 1 of 45 items is 0 until 20 and
     * page 3 is 40 until 45. A page past the end gives an empty range and an empty list.
     */
    private fun getCurrentPageTemplates(): List<TemplateModel> {
        val currPage = resultAdapter.getPageNumber()
        val startIndex = (currPage - 1) * pageSize
        val endIndex = (currPage * pageSize).coerceAtMost(templateList.size)
        return templateList.slice(startIndex until endIndex).toList()
    }

    /**
     * The callback gets null both on a network failure and on a response that is not successful,
     * so callers treat both as no remote results.
     */
    private fun searchRemote(keywords: String?, callback: (List<TemplateModel>?) -> Unit) {
        com.hjq.http.EasyHttp.get(this)
            .api(TemplateSearchApi().setKeyword(keywords))
            .request(object : com.hjq.http.listener.OnHttpListener<HttpData<List<TemplateModel>>> {
                override fun onSucceed(result: HttpData<List<TemplateModel>>) {
                    hideStatus()
                    if (!result.isSuccess()) {
                        return callback(null)
                    }
                    callback(result.content?.toList())
                }
                override fun onFail(e: Exception?) {
                    callback(null)
                }
            })
    }

    /**
     * 搜索模板：先查找本地模板，再合并接口返回的结果
     *
     * @param templateName 模板名称关键字
     */
    private fun searchTemplateByName(templateName: String?) {
        hideKeyboard(searchEdit)
        showLoading()
        // The list is filled on the main thread once the remote answer is in. Local matches are
        // added first and remote ones after them, so local templates always come first.
        lifecycleScope.launch(Dispatchers.IO) {
            // File listing runs on the IO dispatcher; the request and the merge happen back on the
            // main thread.
            val localTemplates = TemplateFileManager.listTemplates(templateName)
            withContext(Dispatchers.Main) {
                // The callback clears and rebuilds templateList, so each search replaces the
                // previous results and never adds to them.
                searchRemote(templateName) { remoteTemplates ->
                    templateList.clear()
                    if (!localTemplates.isNullOrEmpty()) {
                        templateList.addAll(localTemplates)
                    }
                    if (!remoteTemplates.isNullOrEmpty()) {
                        templateList.addAll(remoteTemplates)
                    }
                    hideStatus()
                    refreshLayout?.finishRefresh()
                    if (templateList.isEmpty()) {
                        showEmpty()
                    } else {
                        // Rounds up: 45 items give (45 + 19) / 20 = 3 pages, and exactly 20 items
                        // give 1 page.
                        maxPage = (templateList.size + pageSize - 1) / pageSize
                        // The page number must be reset before slicing, because
                        // getCurrentPageTemplates reads it.
                        resultAdapter.setPageNumber(1)
                        resultAdapter.setData(getCurrentPageTemplates())
                        hideStatus()
                        setContentVisible(true)
                    }
                }
            }
        }
    }

    /**
     * Results and history are never shown together: true shows the refresh layout, false shows the
     * history list and clears any status view.
     */
    private fun setContentVisible(contentVisible: Boolean) {
        if (contentVisible) {
            refreshLayout?.visibility = View.VISIBLE
            historyRecycler?.visibility = View.GONE
        } else {
            refreshLayout?.visibility = View.GONE
            historyRecycler?.visibility = View.VISIBLE
            hideStatus()
        }
    }

    /**
     * Editor changes are handled the same way as detail-screen changes: the row is updated and the
     * result is set for the caller.
     */
    private fun openEditor(filePath: String, goodsModel: GoodsModel) {
        LabelEditActivity.start(this, filePath, goodsModel, object : LabelEditActivity.OnTemplateChangedListener {
            override fun onTemplateSucceed(filePath: String?, deleted: Boolean) {
                if (filePath != null) {
                    updateTemplate(filePath, deleted)

                    setResult(RESULT_OK, Intent().apply {
                        putExtra("filePath", filePath)
                        putExtra("delete", deleted)
                    })
                }
            }
        })
    }

    /**
     * 将输入关键字保存到历史记录中
     */
    private fun saveHistory(keywords: String?) {
        // Null, empty or whitespace-only keywords are never stored.
        if (keywords.isNullOrBlank()) return
        // 获取现有搜索历史
        val adapterData = historyAdapter.getData()
        // A repeated keyword is removed and re-added at the front, so the list never holds
        // duplicates. At ten entries, a new keyword pushes out the last (oldest) one, keeping at
        // most ten.
        val existingIndex  = adapterData.indexOf(keywords)
        if (existingIndex != -1) {
            // 如果关键词已存在，移除旧的记录
            historyAdapter.removeItem(existingIndex)
        } else if (adapterData.size >= 10) {
            // 如果历史记录已达10条，移除最旧一条记录
            historyAdapter.removeItem(adapterData.size - 1)
        }
        // 新的关键词添加到开头
        historyAdapter.addItem(0, keywords)
        // 保存到 MMKV
        val gson = com.hjq.gson.factory.GsonFactory.getSingletonGson()
        // The whole list is written back as JSON each time, in the same format initData parses.
        val updatedHistoryString = gson.toJson(historyAdapter.getData())
        keyValueStore.putString(TemplateSearchActivity.HISTORY_KEY, updatedHistoryString)
    }

    /**
     * 根据编辑或详情界面的回调，更新或移除搜索结果中的模板
     */
    private fun updateTemplate(filePath: String, deleted: Boolean = false) {
        // Only the first row whose filePath matches is affected; a path that is not on screen is
        // ignored.
        val index = resultAdapter.getData().indexOfFirst { it.filePath == filePath }
        if (deleted) {
            if (index != -1) resultAdapter.removeItem(index)
            // After a deletion, the empty state is shown once no rows are left.
            if (resultAdapter.getCount() <= 0) {
                showEmpty()
            } else {
                hideStatus()
            }
        } else {
            if (index != -1) {
                // An edited template is reloaded from disk and replaces its row; if loading
                // returns null, the old row stays.
                val template = TemplateFileManager.loadTemplate(filePath)
                if (template != null) {
                    resultAdapter.setItem(index, template)
                }
            }
        }
    }

    /**
     * 确保模板存在
     *
     * @param model 模板
     * @param callback 回调
     */
    private fun loadTemplateFile(model: TemplateModel, callback: ((String) -> Unit)?) {
        // Local templates use filePath directly. Remote ones are cached in the external app cache
        // under the file name taken from the URL.
        val fileUrl = model.filePath
        val file = if (model.imageUrl == null) {
            File(fileUrl)
        } else {
            File(PathUtils.getExternalAppCachePath(), FileUtils.getFileName(fileUrl))
        }

        // An existing file is used without downloading; otherwise the download writes to that
        // file, and the callback gets the path that downloadTemplate reports.
        if (file.exists()) {
            callback?.invoke(file.absolutePath)
        } else {
            TemplateManager.downloadTemplate(this, fileUrl, file) {
                callback?.invoke(it)
            }
        }
    }

    companion object {
        /**
         * MMKV key for the JSON keyword history, shared by initData, saveHistory and the clear
         * button.
         */
        const val HISTORY_KEY = "template_search_history_keywords"

        /** 打开模板搜索界面 */
        @AppLog
        fun start(activity: BaseActivity, goodsModel: GoodsModel?, listener: LabelEditActivity.OnTemplateChangedListener?) {
            // The caller's listener fires only for RESULT_OK with data; a missing "delete" extra
            // counts as false.
            val targetIntent = Intent(activity, TemplateSearchActivity::class.java)
            targetIntent.putExtra("goodsModel", goodsModel)
            activity.startActivityForResult(targetIntent, object : BaseActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    if (listener != null && data != null && resultCode == Activity.RESULT_OK) {
                        val deleted = data.getBooleanExtra("delete", false)
                        listener.onTemplateSucceed(data.getStringExtra("filePath"), deleted)
                    }
                }
            })
        }
    }
}
