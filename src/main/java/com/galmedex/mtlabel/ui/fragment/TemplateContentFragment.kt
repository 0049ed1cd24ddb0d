/*
 * Shows a two-pane template picker: categories on the left and the templates of the selected
 * category on the right. For LOCAL, the categories are folder names from TemplateFileManager, and
 * templates are read from disk on an IO coroutine. For every other type, setTemplateJson must be
 * called first; it fills the parallel lists leftTemplate and rightTemplate by index. Templates are
 * then fetched by id list through EasyHttp, behind an in-memory cache keyed by position and an
 * MMKV cache keyed by the joined ids. Tapping a template opens the label editor when a goods model
 * was passed, otherwise the detail screen; the callback from either screen edits the lists or
 * sends a "templateChange" event.
 */
package com.galmedex.mtlabel.ui.fragment

import com.galmedex.base.action.StatusAction
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.app.BaseFormFragment
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.FileUtils
import com.hjq.http.EasyHttp
import com.galmedex.base.BaseAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.http.api.TemplateClickApi
import com.galmedex.mtlabel.http.api.TemplateRightGetApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.TemplateManager
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.ui.activity.TemplateDetailActivity
import com.galmedex.mtlabel.ui.adapter.TemplateLeftAdapter
import com.galmedex.mtlabel.ui.adapter.TemplateRightAdapter
import com.galmedex.mtlabel.ui.model.GoodsModel
import com.galmedex.mtlabel.ui.model.TemplateLeftModel
import com.galmedex.mtlabel.ui.model.TemplateModel
import com.galmedex.mtlabel.widget.StatusLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mmkv.MMKV
import com.galmedex.mtlabel.http.gson.GsonProvider
import com.hjq.http.listener.OnHttpListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.google.gson.reflect.TypeToken
import timber.log.Timber

/**
 * Status views are drawn in the right pane (see getStatusLayout), and the fragment itself is the
 * pull-to-refresh listener and the child-click listener of both adapters.
 */
class TemplateContentFragment : BaseFormFragment<AppActivity>(),StatusAction,OnRefreshListener,BaseAdapter.OnItemChildClickListener {

    private var leftAdapter: TemplateLeftAdapter? = null
    private var rightAdapter: TemplateRightAdapter? = null
    private var goodsModel: GoodsModel? = null
    private val statusLayoutRight: StatusLayout? by lazy { findViewById(R.id.sl_template_status_right) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.srl_template_refresh) }
    private val rvTemplateLeft: RecyclerView? by lazy { findViewById(R.id.rv_template_left) }
    private val rvTemplateRight: RecyclerView? by lazy { findViewById(R.id.rv_template_right) }

    //左侧分类模版
    private var leftTemplate: MutableList<TemplateLeftModel> = mutableListOf()
    //左侧模板类型及右侧模板ID
    private var rightTemplate: MutableList<Array<Int>> =  mutableListOf()
    //左侧位置对应的右侧模板Model缓存
    private var rightCache: MutableMap<Int, List<TemplateModel>> = mutableMapOf()

    /**
     * Stays SYSTEM until initViews reads the "templateType" argument written by newInstance.
     */
    private var templateType: TemplateType = TemplateType.SYSTEM
    override fun getLayoutId(): Int {
        return R.layout.template_content_fragment
    }

    override fun initViews() {
        // A missing argument falls back to SYSTEM before the cast.
        templateType = (arguments?.getSerializable("templateType")?:TemplateType.SYSTEM) as TemplateType
        goodsModel = arguments?.getSerializable("goodsModel") as GoodsModel?

        if (templateType == TemplateType.LOCAL){
            leftTemplate.clear()
            TemplateFileManager.getFolderNames().forEach {
                leftTemplate.add(TemplateLeftModel(it))
            }
            // The first folder is preselected and loaded at once, so this path expects at least
            // one folder name.
            leftTemplate[0].selected = true
            // Takes effect only if initListener has already created leftAdapter.
            leftAdapter?.setData(leftTemplate)
            loadLocalTemplates(leftTemplate[0].name)
        }
    }

    override fun initListener() {
        // Both adapters need an attached activity, because of the non-null assertion.
        leftAdapter = TemplateLeftAdapter(getAttachActivity()!!)
        rightAdapter = TemplateRightAdapter(getAttachActivity()!!)
        refreshLayout?.setOnRefreshListener(this)

        leftAdapter?.setOnItemChildClickListener(this)
        rvTemplateLeft?.adapter = leftAdapter

        rightAdapter?.setOnItemChildClickListener(this)
        rvTemplateRight?.adapter = rightAdapter
    }

    override fun onItemChildClick(recyclerView: RecyclerView?, childView: View?, position: Int) {
        // One listener serves both lists, so the clicked RecyclerView is compared by identity to
        // tell category taps from template taps.
        if (recyclerView === rvTemplateLeft){
            leftAdapter?.select(position)
            if (templateType == TemplateType.LOCAL){
                loadLocalTemplates(leftTemplate[position].name)
            }else {
                loadRightTemplates(position)
            }
        } else if (recyclerView === rvTemplateRight) {
            // A missing item skips the let block and falls through to the error toast; a found
            // item returns before it.
            rightAdapter?.getData()?.get(position)?.let {
                reportTemplateClick(it.id)
                if (goodsModel != null) {
                    // The editor opens only after the file exists locally, which may mean waiting
                    // for a download.
                    resolveTemplateFile(it){ filePath ->
                        openLabelEdit(filePath, goodsModel!!)
                    }
                }else {
                    // The selected category's name is passed along with the template and type.
                    val tempSelected = leftAdapter?.getSelectedItem()
                    TemplateDetailActivity.start(getAttachActivity()!!, it, templateType, tempSelected?.name, object : LabelEditActivity.OnTemplateChangedListener{
                        override fun onTemplateSucceed(path: String?, isDeleted: Boolean) {
                            if (path == null) return
                            // A deleted USER template is removed from the category's id list.
                            // Every other case broadcasts the change to other screens.
                            if (templateType == TemplateType.USER && isDeleted){
                                // Here position is the tapped row in the right list, which
                                // deleteTemplate removes from the adapter.
                                deleteTemplate(it.id, position)
                            }else {
                                val bundle = Bundle().apply {
                                    putString("filePath", path)
                                    putBoolean("delete", isDeleted)
                                }
                                this@TemplateContentFragment.sendEvent("templateChange", bundle)
                                if (templateType == TemplateType.LOCAL) {
                                    // LOCAL rows also have to be updated in place, since they come
                                    // from disk rather than from a cache.
                                    updateTemplateItem(path, isDeleted)
                                }
                            }
                        }
                    })
                }
                return
            }
            toast(R.string.template_get_error)
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        //加载右侧模板
        rightAdapter?.clearData()
        // Falls back to category 0 when there is no adapter or no selection.
        val position = leftAdapter?.getSelectedPosition()?:0
        if (templateType == TemplateType.LOCAL){
            loadLocalTemplates(leftTemplate[position].name)
        }else {
            // useCache=false skips both caches and goes to the network; the answer still refills
            // both caches.
            loadRightTemplates(position, false)
        }
    }

    companion object {
        /**
         * The two bundle keys are the ones initViews reads back.
         */
        fun newInstance(templateType: TemplateType, model: GoodsModel? = null): TemplateContentFragment {
            val fragment = TemplateContentFragment()
            val bundle = Bundle().apply {
                putSerializable("templateType", templateType)
                putSerializable("goodsModel", model)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    fun addFolder(folderName: String){
        // The new folder's index equals the old item count; returns if the adapter does not exist
        // yet.
        val position = leftAdapter?.itemCount?:return
        leftAdapter?.addItem(TemplateLeftModel(folderName))
        // An empty id array keeps rightTemplate aligned with the left list; loading it reaches the
        // empty-ids branch and shows the empty state.
        rightTemplate.add(arrayOf())
        leftAdapter?.select(position)
        loadRightTemplates(position)
    }

    fun removeFolder() {
        val position = leftAdapter?.getSelectedPosition()?:return
        leftAdapter?.removeItem(position)
        // rightCache is keyed by position, so entries above the removed folder shift down by one.
        // With keys {0,1,2,3} and position 1: 1 is dropped, then 2 moves to 1 and 3 moves to 2.
        // Ascending order prevents a move from overwriting a key that has not moved yet.
        rightCache.remove(position)
        // 后续文件夹的缓存位置前移
        rightCache.keys.filter { it > position }.sorted().forEach { key ->
            rightCache.remove(key)?.let { rightCache[key - 1] = it }
        }
        // Removed at the same index so rightTemplate stays parallel to the left list.
        rightTemplate.removeAt(position)
        leftAdapter?.select(0)
        // After removal the first folder is reselected and fetched fresh.
        loadRightTemplates(0, false)
    }

    fun getSelectedPosition(): Int? {
        return leftAdapter?.getSelectedPosition()
    }

    fun getSelectedTemplate(): TemplateLeftModel? {
        val p = leftAdapter?.getSelectedPosition()?:return null
        return leftAdapter?.getItem(p)
    }

    /**
     * Persists each fetched template list as JSON under its comma-joined id key, so lists can be
     * rebuilt without a request.
     */
    private val mmkv = MMKV.mmkvWithID("templateContent")
    @Throws(JSONException::class)
    fun setTemplateJson(json: String?) {
        if (json == null) return
        if (json.isNotBlank()) {
            leftTemplate.clear()
            rightTemplate.clear()
            rightCache.clear()
            val array = JSONArray(json)
            // The lists are already cleared at this point, but the left adapter is not given the
            // empty list.
            if (array.length() <= 0) {
                showLoading()
                return
            }
            hideStatus()
            for (i in 0..<array.length()) {
                val item = array.getJSONObject(i)
                val type = item.getString("key")
                leftTemplate.add(TemplateLeftModel(type))
                val ids = item.getJSONArray("value")
                val idList: MutableList<Int> = ArrayList()
                for (j in 0..<ids.length()) {
                    idList.add(ids.getInt(j))
                }
                rightTemplate.add(idList.toTypedArray<Int>())
            }
            // 首次加载模板
            if (leftTemplate.size > 0) {
                leftTemplate[0].selected = true
                leftAdapter?.setData(leftTemplate)
            }
            if (rightTemplate.size > 0) {
                // useCache keeps its default of true, so the first category may come straight from
                // MMKV.
                loadRightTemplates(idx = 0)
            }
        } else {
            showLoading()
        }
    }

    /**
     * 加载后台模板
     * @param idx 左侧中的位置
     * @param useCache 是否使用缓存
     */
    private fun loadRightTemplates(idx: Int, useCache: Boolean=true) {
        // First level: the in-memory list for this position; an empty cached list counts as a
        // miss.
        val cached = rightCache[idx]
        if (cached != null && cached.isNotEmpty() && useCache) {
            hideStatus()
            rightAdapter?.setData(cached)
            return
        }
        // super.showLoading is called, not the override, so the left list stays visible while the
        // right pane shows the empty state.
        if (idx >= rightTemplate.size) {
            super.showLoading()
            return
        }
        val ids = rightTemplate[idx]
        if (ids.isEmpty()) {
            super.showLoading()
            return
        }

        // Identical id lists in the same order share one MMKV entry.
        val key = ids.joinToString(",")
        if (useCache) {
            // 优先取本地缓存
            val cache: String? = mmkv.getString(key, null)
            if (cache != null) {
                try {
                    Timber.i("模板列表从缓存中取")
                    rightCache[idx] = GsonProvider.getSingletonGson().fromJson<List<TemplateModel>>(
                        cache, object : TypeToken<List<TemplateModel>>() {}.type
                    )
                    rightAdapter?.setData(rightCache[idx])
                    hideStatus()
                    return
                } catch (e: java.lang.Exception) {
                    Timber.e(e)
                }
            }
        }

        EasyHttp.get(this)
            .api(TemplateRightGetApi().setTempIds(key))
            .request(object : OnHttpListener<HttpData<List<TemplateModel>>> {
                override fun onSucceed(result: HttpData<List<TemplateModel>>) {
                    if (!result.isSuccess()) {
                        // A reply whose isSuccess() is false shows the error view; retrying calls
                        // loadRightTemplates with caches enabled.
                        showError(RetryOnErrorListener(this@TemplateContentFragment, idx))
                        return
                    }
                    hideStatus()
                    result.content?.let {
                        // A successful reply fills both cache levels before any display.
                        mmkv.putString(key, GsonProvider.getSingletonGson().toJson(it))
                        rightCache.put(idx, it.toList())
                        // A late answer for another category than the selected one is only cached.
                        if (idx == (leftAdapter?.getSelectedPosition() ?: idx)) rightAdapter?.setData(rightCache[idx])
                    }
                }

                override fun onFail(e: Exception?) {
                    // A transport failure also offers a retry for the same position.
                    showError(RetryOnEmptyListener(this@TemplateContentFragment, idx))
                }

                override fun onEnd(call: Call?) {
                    // Runs after success or failure, ending any pull-to-refresh spinner started by
                    // onRefresh.
                    refreshLayout?.finishRefresh()
                }
            })
    }

    /**
     * Both retry listeners reload the same position with caches enabled; they differ only in which
     * failure attaches them.
     */
    internal class RetryOnEmptyListener(private val fragment: TemplateContentFragment, private val idx: Int) :
        StatusLayout.RetryListener {
        override fun onRetry(layout: StatusLayout) {
            fragment.loadRightTemplates(idx)
        }
    }

    internal class RetryOnErrorListener(private val fragment: TemplateContentFragment, private val idx: Int) :
        StatusLayout.RetryListener {
        override fun onRetry(layout: StatusLayout) {
            fragment.loadRightTemplates(idx)
        }
    }

    /**
     * StatusAction draws loading, empty and error views into this right-hand layout.
     */
    override fun getStatusLayout(): StatusLayout? {
        return statusLayoutRight
    }

    /**
     * 本地模板加载
     */
    private fun loadLocalTemplates(path: String){
        // The dialog stays up until the disk listing returns on the main thread.
        showDialog()
        lifecycleScope.launch(Dispatchers.IO) {
            // Folder listing runs on the IO dispatcher so the UI thread never reads the file
            // system.
            val list = TemplateFileManager.listTemplatesIn(path)
            withContext(Dispatchers.Main) {
                hideDialog()
                // onRefresh routes LOCAL here too, so the spinner is ended in this method.
                refreshLayout?.finishRefresh()
                // A null or empty listing shows the empty state while the left list stays visible.
                if (list.isNullOrEmpty()) {
                    super@TemplateContentFragment.showLoading()
                    return@withContext
                }
                hideStatus()
                rightAdapter?.setData(list)
            }
        }
    }

    /**
     * 根据模板地址获取模板文件，不存在时下载
     */
    private fun resolveTemplateFile(template: TemplateModel, cb: ((String) -> Unit)?) {
        val path = template.filePath
        // LOCAL templates already hold a local path. For other types, the remote path maps to a
        // file with the same name in the app's external cache, so a second tap reuses the earlier
        // download.
        val file = if (templateType == TemplateType.LOCAL){
            File(path)
        }else {
            File(PathUtils.getExternalAppCachePath(), FileUtils.getFileName(path))
        }
        if (file.exists()) {
            cb?.invoke(file.absolutePath)
        } else {
            // The callback gets the path handed back by the download.
            TemplateManager.downloadTemplate(getAttachActivity()!!, path, file) {
                cb?.invoke(it)
            }
        }
    }

    /**
     * Only logs the result, so a failed click report never reaches the UI.
     */
    internal class TemplateClickCallback(private val templateId: String) : OnHttpListener<JSONObject?> {
        override fun onSucceed(data: JSONObject?) {
            Timber.i("点击模板行为上报成功:$templateId")
        }

        override fun onFail(e: Exception?) {
            LogUtils.e("onHttpFail", e.toString())
        }
    }

    /**
     * 上报模板点击
     */
    private fun reportTemplateClick(templateId: String?) {
        // Fire-and-forget; a null id sends nothing.
        if (templateId == null) return
        EasyHttp.get(this)
            .api(TemplateClickApi().setTempId(templateId))
            .request(TemplateClickCallback(templateId))
    }

    private fun deleteTemplate(templateId: String?, idx: Int){
        if (templateId == null) return
        val position = leftAdapter?.getSelectedPosition()?:return
        // The id string must parse as an Int, and every matching id is removed from the selected
        // category.
        val ids = rightTemplate[position].filter { it != templateId.toInt() }.toTypedArray()
        rightTemplate[position] = ids
        // The changed id list joins to a new MMKV key, so the next load of this category cannot
        // read the old stored list.
        rightCache.remove(position)
        rightAdapter?.removeItem(idx)
        // An emptied category shows the empty state while the left list stays visible.
        if (rightAdapter?.itemCount == 0){
            super.showLoading()
        }
        toast(R.string.template_delete_success)
    }

    private fun updateTemplateItem(path: String, delete: Boolean = false){
        val list = rightAdapter?.getData()?:return
        // Rows are matched by file path; a path not shown in the list changes nothing.
        val idx = list.indexOfFirst { it.filePath == path }
        if (idx == -1) return
        if (delete){
            rightAdapter?.removeItem(idx)
            if (rightAdapter?.getCount() == 0){
                super.showLoading()
            }
        }else {
            // The row is reloaded from disk; if loadTemplate returns null, the old row stays.
            TemplateFileManager.loadTemplate(path)?.let { template ->
                rightAdapter?.setItem(idx, template)
            }
        }
    }

    private fun openLabelEdit(filePath: String, goodsModel: GoodsModel){
        // Unlike the detail-screen path, every result is broadcast, and "finish" is set to true.
        LabelEditActivity.start(getAttachActivity()!!, filePath, goodsModel, object :LabelEditActivity.OnTemplateChangedListener{
            override fun onTemplateSucceed(path: String?, isDeleted: Boolean) {
                val bundle = Bundle().apply {
                    putString("filePath", path)
                    putBoolean("delete", isDeleted)
                    putBoolean("finish", true)
                }
                this@TemplateContentFragment.sendEvent("templateChange", bundle)
            }
        })
    }

    /**
     * This overriding version also hides the category list; code in this class that must keep the
     * list visible calls super.showLoading instead.
     */
    override fun showLoading() {
        super.showLoading()
        rvTemplateLeft?.visibility = View.GONE
    }

    override fun hideStatus() {
        super.hideStatus()
        // Restores the category list hidden by the overriding showLoading.
        rvTemplateLeft?.visibility = View.VISIBLE
    }

    /**
     * In this class, LOCAL selects the file-based path and USER enables id removal on delete;
     * SYSTEM, SHARE and SEARCH take the network path with no special handling.
     */
    enum class TemplateType {
        SYSTEM,
        USER,
        LOCAL,
        SHARE,
        SEARCH,
    }
}
