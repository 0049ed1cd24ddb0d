/*
 * Shows template lists in a pager of two or three pages (system cloud, user cloud only when logged
 * in, local), with a bottom tab strip whose positions match the page positions. initView builds
 * the pages and adapters, and initData then adds the tabs, restores a requested start page and
 * fetches the cloud template JSON unless the local page is chosen. Page changes keep the tab
 * selection, the manage button and the retry view in step, using the requestFinished and
 * pendingStatusRefresh flags. Folder create and delete on the user page edit the cached
 * userTemplateJson array and post it, and the fragment changes only after a 200 reply. Child
 * screens report a chosen template through setResult, and the companion start methods pass that
 * result on to a listener.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.base.action.StatusAction
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.app.BaseFormFragment
import com.hjq.http.listener.OnHttpListener
import com.galmedex.base.BaseActivity
import com.galmedex.base.BaseDialog
import com.galmedex.base.HomePagerAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.http.api.TemplateLeftGetApi
import com.galmedex.mtlabel.http.api.UpdateTemplateApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.activity.LabelEditActivity.OnTemplateChangedListener
import com.galmedex.mtlabel.ui.adapter.BottomTabAdapter
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.mtlabel.ui.dialog.InputDialog
import com.galmedex.mtlabel.ui.fragment.TemplateContentFragment
import com.galmedex.mtlabel.ui.fragment.TemplateContentFragment.TemplateType
import com.galmedex.mtlabel.ui.model.GoodsModel
import com.galmedex.mtlabel.widget.StatusLayout
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject

/** 模板界面  */
class TemplateActivity : AppActivity(), StatusAction, BottomTabAdapter.OnTabSelectedListener,
    ViewPager.OnPageChangeListener {
    /**
     * Set in onEnd of loadTemplates whether the request succeeded or failed. onPageSelected
     * refetches only while this is false, so once a request has ended, later loads come only from
     * the retry action.
     */
    private var requestFinished = false
    /**
     * Always created in initView and handed the systemTemp JSON after a successful load.
     */
    private var systemFragment: TemplateContentFragment? = null

    /**
     * Null when logged out. loadTemplates, createFolder and deleteFolder all depend on it and do
     * nothing for the user list without it.
     */
    private var userFragment: TemplateContentFragment? = null

    /**
     * Raw JSON strings taken from the last successful load. userTemplateJson is the array that
     * folder edits start from, and it is replaced by the posted JSON after each accepted update.
     */
    private var systemTemplateJson: String? = null
    private var userTemplateJson: String? = null

    /**
     * Read from the "goodsModel" extra and passed to every page and to the search screen. It is
     * null when the screen is opened through the fragmentIndex overload of start.
     */
    private var goodsModel: GoodsModel? = null

    // 是否处于加载失败状态
    private var pendingStatusRefresh = false

    /**
     * Both adapters are created in initView, so initData's pagerAdapter!! needs initView to have
     * run first.
     */
    private var templateAdapter: BottomTabAdapter? = null
    private var pagerAdapter: HomePagerAdapter<BaseFormFragment<*>>? = null

    /**
     * Each view is looked up on first use, so these must not be touched before the layout is set.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.tb_template_title) }
    private val tabRecycler by lazy { findViewById<RecyclerView>(R.id.rv_template_tab) }
    private val viewPager by lazy { findViewById<ViewPager>(R.id.vp_template_pager) }
    private val statusView by lazy { findViewById<StatusLayout>(R.id.hl_status_hint) }
    private val bottomLayout by lazy { findViewById<LinearLayout>(R.id.ll_bottom) }
    private val manageView by lazy { findViewById<AppCompatTextView>(R.id.tv_template_manage) }

    override fun getLayoutId(): Int {
        return R.layout.template_activity
    }

    override fun getStatusLayout(): StatusLayout? {
        return statusView
    }

    /**
     * Tabs mirror the pages built in initView: system first, user only when logged in, local
     * last. That gives two or three tabs.
     */
    override fun initData() {
        templateAdapter?.addItem(getString(R.string.template_system_cloud_template))
        if (LoginManager.isLoggedIn()) {
            templateAdapter?.addItem(getString(R.string.template_user_cloud_template))
        }
        templateAdapter?.addItem(getString(R.string.template_my_template))
        templateAdapter?.setOnTabListener(this)
        // The index is clamped to the last page. Example: logged out gives 2 pages, so
        // fragmentIndex 2 becomes 1, the local page. An index of 0 leaves the pager on its default
        // first page.
        var select = getInt(FRAGMENT_INDEX_KEY)
        if (select != 0) {
            select = select.coerceAtMost(pagerAdapter!!.count - 1)
            templateAdapter?.setSelectedPosition(select)
            viewPager?.currentItem = select
        }
        // 如果不是选中本地界面
        if (pagerAdapter == null || select != pagerAdapter!!.count - 1) {
            // 获取最新的cloud和user模板
            loadTemplates()
        }
    }

    override fun initView() {
        goodsModel = getParcelable("goodsModel") as GoodsModel?

        pagerAdapter = HomePagerAdapter(this)
        // Pages must be added in the same order as the tabs in initData, because tab and page
        // positions are used interchangeably.
        systemFragment = TemplateContentFragment.newInstance(TemplateType.SYSTEM, goodsModel)
        pagerAdapter!!.addFragment(systemFragment!!)
        if (LoginManager.isLoggedIn()) {
            userFragment = TemplateContentFragment.newInstance(TemplateType.USER, goodsModel)
            pagerAdapter?.addFragment(userFragment!!)
        }
        pagerAdapter?.addFragment(
            TemplateContentFragment.newInstance(
                TemplateType.LOCAL,
                goodsModel
            )
        )
        viewPager?.adapter = pagerAdapter
        viewPager?.addOnPageChangeListener(this)

        templateAdapter = BottomTabAdapter(this)
        tabRecycler?.adapter = templateAdapter

        com.gyf.immersionbar.ImmersionBar.setTitleBar(this, toolbar)

        // Copies the child's "templateChange" bundle into the activity result. The screen closes
        // only when "finish" is true; otherwise the result stays set until the user leaves.
        addResultListener("templateChange", { _: String, b: Bundle ->
            val intent = Intent()
            intent.putExtra("filePath", b.getString("filePath"))
            intent.putExtra("delete", b.getBoolean("delete", false))
            setResult(RESULT_OK, intent)
            if (b.getBoolean("finish", false)) {
                finish()
            }
        })

        setOnClickListener(
            R.id.iv_template_back,
            R.id.tv_template_search,
            R.id.tv_folder_create,
            R.id.tv_template_manage,
            R.id.tv_folder_delete
        )
    }

    /** [ViewPager.OnPageChangeListener]  */
    override fun onPageSelected(position: Int) {
        templateAdapter?.setSelectedPosition(position)

        // Position 1 is the user page only when logged in, which is why both checks are needed.
        manageView?.visibility =
            (if (position == 1 && LoginManager.isLoggedIn()) View.VISIBLE else View.INVISIBLE)
        // 如果切换了不是用户列表就关闭管理面板，重置状态
        if (LoginManager.isLoggedIn() && position != 1) {
            if (bottomLayout?.visibility == View.VISIBLE) {
                updateManageState(false)
            }
        }
        // On a cloud page, fetch again if no request has ended and show the retry view again after
        // a failure. On the local page, only hide the status view: pendingStatusRefresh stays
        // true, so going back to a cloud page brings the retry view back.
        if (pagerAdapter == null || position != pagerAdapter!!.count - 1) {
            if (!requestFinished) {
                // 重新获取最新的cloud和user模板
                loadTemplates()
            }
            if (pendingStatusRefresh) {
                showRetryState()
            }
        } else { // 如果滑动到本地模板界面
            if (pendingStatusRefresh) {
                hideStatus()
            }
        }
    }

    /** [BottomTabAdapter.OnTabSelectedListener] */
    override fun onTabSelected(recyclerView: RecyclerView?, position: Int): Boolean {
        // Moving the pager fires onPageSelected, which marks the tab as selected, so tab taps and
        // swipes end in the same state.
        viewPager?.currentItem = position
        return true
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    /** [View.OnClickListener]  */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.iv_template_back -> onBackPressed()
            R.id.tv_template_manage -> toggleManageMode()
            // The search screen's pick becomes this screen's result without closing it, the same
            // way a "templateChange" bundle with finish false does.
            R.id.tv_template_search -> TemplateSearchActivity.start(
                this,
                goodsModel,
                object : OnTemplateChangedListener {
                    override fun onTemplateSucceed(templatePath: String?, delete: Boolean) {
                        val intent = Intent()
                        intent.putExtra("filePath", templatePath)
                        intent.putExtra("delete", delete)
                        setResult(RESULT_OK, intent)
                    }
                })

            R.id.tv_folder_create -> createFolder()
            R.id.tv_folder_delete -> deleteFolder()
            else -> {}
        }
    }

    override fun onDestroy() {
        // The adapter and listeners are detached so the pager and tab adapter no longer call back
        // into this activity.
        super.onDestroy()
        viewPager?.adapter = null
        viewPager?.removeOnPageChangeListener(this)
        templateAdapter?.setOnTabListener(null)
    }

    private fun loadTemplates() {
        // One POST returns both cloud lists in a single JSON object. Each list is stored and
        // passed on only if its fragment exists. A null or missing "userTemp" becomes "[]".
        // Example: {"systemTemp":"…","userTemp":null} gives the user page an empty folder list.
        // Any parse error shows a toast and the retry view.
        com.hjq.http.EasyHttp.post(this)
            .api(TemplateLeftGetApi())
            .request(object : OnHttpListener<HttpData<String>?> {
                override fun onSucceed(data: HttpData<String>?) {
                    hideDialog()
                    // A non-200 response shows the retry state, as a failed request does.
                    if (data?.code == 200) {
                        hideStatus()
                        val json: String? = data?.content
                        // A 200 reply with no body shows the empty state and leaves
                        // pendingStatusRefresh as it was.
                        if (json == null) {
                            showEmpty()
                            return
                        }
                        try {
                            val data = JSONObject(json)
                            systemFragment?.let {
                                systemTemplateJson = data.optString("systemTemp")
                                it.setTemplateJson(systemTemplateJson)
                            }
                            // When logged out there is no user fragment, so userTemplateJson stays
                            // null and folder creation does nothing.
                            // A missing or null list counts as no folders, so a first one can be made.
                            userFragment?.let {
                                userTemplateJson = if (data.isNull("userTemp")) "[]" else data.optString("userTemp")
                                it.setTemplateJson(userTemplateJson)
                            }
                            // Cleared only after both lists have been handed to their fragments,
                            // so a parse failure leaves the retry state in place.
                            pendingStatusRefresh = false
                        } catch (e: Exception) {
                            timber.log.Timber.e(e)
                            timber.log.Timber.e(e)
                            toast(R.string.template_list_parse_error)
                            showRetryState()
                        }
                    } else {
                        showRetryState()
                    }
                }

                override fun onFail(e: Exception?) {
                    showRetryState()
                }

                override fun onEnd(call: Call?) {
                    requestFinished = true
                }
            })
    }

    /** 更新模板文件夹  */
    private fun updateTemplateRequest(templateJson: String, onSuccess: () -> Unit) {
        // Sends the whole folder array, not a single change. The manage panel closes on any reply.
        // On 200 the cache is replaced first and onSuccess runs next, so the fragment matches what
        // the server accepted. Otherwise the server message is shown as a toast and the cache is
        // kept. A network failure is only logged.
        val api = UpdateTemplateApi()
        api.setTempCate(templateJson)
        com.hjq.http.EasyHttp.post(this)
            .api(api)
            .request(object : OnHttpListener<HttpData<String>?> {
                override fun onSucceed(data: HttpData<String>?) {
                    hideDialog()
                    updateManageState(false)
                    if (data?.code == 200) {
                        userTemplateJson = templateJson
                        onSuccess()
                    } else {
                        toast(data?.msg)
                    }
                }

                override fun onFail(e: Exception?) {
                    com.blankj.utilcode.util.LogUtils.e("onHttpFail", e.toString())
                }
            })
    }

    /** 更新底部操作栏的显示状态  */
    private fun updateManageState(show: Boolean) {
        // The manage button's text changes with the panel, so it reads as "complete" while the
        // panel is open.
        if (show) {
            bottomLayout?.visibility = View.VISIBLE
            manageView?.setText(getString(R.string.template_complete))
        } else {
            bottomLayout?.visibility = View.GONE
            manageView?.setText(getString(R.string.template_manage))
        }
    }

    /** 显示重试状态  */
    private fun showRetryState() {
        // The flag is set before the error view is shown, so onPageSelected can hide it on the
        // local page and show it again on a cloud page. Retry starts the same load.
        pendingStatusRefresh = true
        showError(object : StatusLayout.RetryListener {
            override fun onRetry(layout: StatusLayout) {
                loadTemplates()
            }
        })
    }

    /**
     * 切换管理面板的显示状态。
     * 如果处于第二个标签页（用户模板界面），则根据当前显示状态，决定显示或隐藏管理面板。
     * 用于响应用户点击管理按钮时显示或隐藏管理面板的操作。
     */
    private fun toggleManageMode() {
        // The panel works only with three pages and position 1, that is, on the user page while
        // logged in. Any other visibility (INVISIBLE) is left as it is.
        val position: Int = templateAdapter?.getSelectedPosition() ?: return
        if (pagerAdapter != null && pagerAdapter!!.count == 3
            && position == 1
        ) {
            if (bottomLayout?.visibility == View.GONE) {
                updateManageState(true)
            } else if (bottomLayout?.visibility == View.VISIBLE) {
                updateManageState(false)
            }
        }
    }

    @Throttle
    private fun createFolder() {

        // Auto-dismiss is off so a blank name keeps the dialog open. CreateFolderListener closes
        // it only for non-blank input.
        InputDialog.InputBuilder(this)
            .setTitle(R.string.template_create_folder)
            .setHint(R.string.template_input_folder_hint)
            .setConfirm(getString(R.string.common_confirm))
            .setCancel(getString(R.string.common_cancel))
            .setAutoDismiss(false)
            .setListener(CreateFolderListener(this))
            .show()
    }

    @Throttle
    private fun deleteFolder() {

        // Needs the user page, a selected folder and its index; if any of these is missing, no
        // dialog is shown. The index is fixed now and used later on confirm.
        if (userFragment == null) return
        val leftModel = userFragment!!.getSelectedTemplate() ?: return
        val position: Int = userFragment?.getSelectedPosition() ?: return

        ConfirmDialog.ConfirmDialogBuilder(this)
            .setTitle(R.string.template_delete_folder)
            .setMessage(
                getString(
                    R.string.template_delete_folder_hint,
                    "\"" + leftModel.name + "\""
                )
            )
            .setListener(DeleteFolderListener(this, position))
            .show()
    }

    /**
     * Holds a direct reference to the activity so it can read and update the cached user JSON and
     * reach the user fragment.
     */
    class CreateFolderListener(private val activity: TemplateActivity) :
        InputDialog.InputListener {
        /** [InputDialog.InputListener]  */
        override fun onCancel(dialog: BaseDialog?) {
            dialog?.dismiss()
        }

        override fun onConfirm(dialog: BaseDialog?, content: String) {
            // Example: cache "[]" and input "A" post [{"key":"A","value":[]}]. Then addFolder("A")
            // runs after the 200 reply. If the cache is still null (logged out or not loaded), the
            // dialog closes and nothing is sent.
            if (content.isNotBlank()) {
                dialog?.dismiss()
                if (activity.userTemplateJson == null) return
                val array = JSONArray(activity.userTemplateJson)
                val data = JSONObject()
                    .put("key", content)
                    .put("value", JSONArray())
                array.put(data)
                activity.updateTemplateRequest(array.toString()) {
                    activity.userFragment?.addFolder(content)
                }
            } else {
                activity.toast(R.string.template_input_folder_hint)
            }
        }
    }

    /**
     * Keeps the index captured when the dialog was built, not the selection at the time of
     * confirming.
     */
    class DeleteFolderListener(private val activity: TemplateActivity, position: Int) :
        ConfirmDialog.ConfirmDialogListener {
        private val position: Int

        init {
            this.position = position
        }

        /** [ConfirmDialog.ConfirmDialogListener]  */
        override fun onConfirm(dialog: BaseDialog?) {
            // Removes by array index. Example: [A,B,C] with position 1 posts [A,C], and the
            // fragment then removes its selected folder.
            val array = JSONArray(activity.userTemplateJson)
            array.remove(position)
            activity.updateTemplateRequest(array.toString()) {
                activity.userFragment?.removeFolder()
            }
        }
    }

    companion object {
        /**
         * Extra key read by initData to pick the start page.
         */
        private const val FRAGMENT_INDEX_KEY = "fragmentIndex"

        /** 启动界面  */
        @AppLog
        fun start(
            baseActivity: BaseActivity, listener: OnTemplateChangedListener?, fragmentIndex: Int = 0
        ) {
            // Opens the screen on the given page. The result reaches the listener only with
            // RESULT_OK and non-null data, and it carries both the path and the "delete" flag,
            // which defaults to false.
            val intent = Intent(baseActivity, TemplateActivity::class.java)
            intent.putExtra(FRAGMENT_INDEX_KEY, fragmentIndex)
            baseActivity.startActivityForResult(intent,
                object : BaseActivity.ActivityResultListener {
                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                        if (listener != null && data != null && resultCode == Activity.RESULT_OK) {
                            val delete = data.getBooleanExtra("delete", false)
                            listener.onTemplateSucceed(data.getStringExtra("filePath"), delete)
                        }
                    }
                })
        }

        @AppLog
        fun start(
            baseActivity: BaseActivity,
            goodsModel: GoodsModel?, listener: OnTemplateChangedListener?
        ) {
            // Opens the screen on the first page, carrying the goods model. Only the file path is
            // passed to the listener, and any "delete" flag in the result is not read.
            val intent = Intent(baseActivity, TemplateActivity::class.java)
            intent.putExtra("goodsModel", goodsModel)
            baseActivity.startActivityForResult(intent,
                object : BaseActivity.ActivityResultListener {
                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                        if (listener != null && data != null && resultCode == Activity.RESULT_OK) {
                            listener.onTemplateSucceed(data.getStringExtra("filePath"))
                        }
                    }
                })
        }
    }
}
