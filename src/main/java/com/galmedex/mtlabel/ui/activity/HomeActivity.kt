/*
 * Hosts two pages, a home page and a personal page, in a ViewPager that the bottom RadioGroup
 * drives. The fragment class passed to start() reaches onNewIntent, which finds that class's page
 * index and checks the matching radio button; the button's checked listener then moves the pager.
 * initView builds the pages, listens for "templateChange" results, and may reconnect the last
 * Bluetooth printer. It then loads data, asks the server for dealer info, which is saved, shown on
 * the home page and may trigger a one-time welcome dialog, and checks for updates. Leaving the
 * screen takes two back presses.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.app.BaseFormFragment
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.LogUtils
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.galmedex.base.HomePagerAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.bluetooth.BluetoothPrinterManager
import com.galmedex.mtlabel.http.api.DealerShowApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.DataManager
import com.galmedex.mtlabel.manager.UpdateManager
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.mtlabel.ui.fragment.HomeFragment
import com.galmedex.mtlabel.ui.fragment.MineFragment
import com.galmedex.base.helper.DoubleClickHelper
import okhttp3.Call
import com.hjq.http.listener.OnHttpListener

class HomeActivity : AppActivity() {

    /** 底部导航条 */
    private val tabGroup: RadioGroup? by lazy { findViewById(R.id.rg_tab) }

    /** 首页标签 */
    private val homeRadioButton: RadioButton? by lazy { findViewById(R.id.rb_home) }
    private val userRadioButton: RadioButton? by lazy { findViewById(R.id.rb_user) }

    private val pager: ViewPager? by lazy { findViewById(R.id.vp_home_pager) }

    /** 页面适配器 */
    private var pagerAdapter: HomePagerAdapter<BaseFormFragment<*>>? = null
    /**
     * Shared printer manager; onDestroy clears its connect listener.
     */
    private val bluetoothManager = BluetoothPrinterManager.getInstance()

    /** fragment 实例 */
    private var homeFragment: HomeFragment? = null
    private var userFragment: MineFragment? = null

    companion object {
        /**
         * Key for the pager position kept in the saved instance state; KEY_FRAGMENT_CLASS is the
         * intent extra that names the page to open.
         */
        private const val KEY_FRAGMENT_INDEX = "fragmentIndex"
        private const val KEY_FRAGMENT_CLASS = "fragmentClass"

        /**
         * Java callers also get an overload without fragmentClass, which opens HomeFragment. A
         * non-Activity context has no task to start into, so NEW_TASK is added for it.
         */
        @JvmOverloads
        fun start(context: Context, fragmentClass: Class<out BaseFormFragment<*>>? = HomeFragment::class.java) {
            val intent = Intent(context, HomeActivity::class.java)
            intent.putExtra(KEY_FRAGMENT_CLASS, fragmentClass)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.home_activity

    override fun initView() {
        // 初始化 fragment
        val adapter = HomePagerAdapter<BaseFormFragment<*>>(this).apply {
            // 首页
            addFragment(HomeFragment.newInstance().also { homeFragment = it })
            // 个人页面
            addFragment(MineFragment.newInstance().also { userFragment = it })
        }

        pager?.adapter = adapter
        // The adapter must be stored before onNewIntent runs below, because onNewIntent skips the
        // tab reset while pagerAdapter is null.
        pagerAdapter = adapter

        // 替换 Fragment
        onNewIntent(intent)

        // 监听模板变更
        addResultListener("templateChange") { requestKey, bundle -> dispatchResult(requestKey, bundle) }

        // 尝试自动连接上次蓝牙
        if(bluetoothManager.isBluetoothEnabled()) {
            if(!bluetoothManager.isConnected()) {
                // The address is null if no connection was ever stored, and auto-connect counts as
                // on until a false value is saved.
                val address = SPStaticUtils.getString("bluetooth_last_mac", null)
                val autoConnect = SPStaticUtils.getBoolean("bluetooth_auto_connect", true)
                if(autoConnect) bluetoothManager.connect(address, false)
            }
        }
        DataManager.getInstance().loadData()

        requestDealerShow {
            // A null bean or null state gives false, so no dialog is shown.
            val showWelcome = it?.state != null && it.state == 1
            // The dialog shows only when state is 1 and no value exists under this key yet.
            // The key joins "isElasticFrame" with the content, so changed welcome text gets its
            // own key and shows again.
            if (!showWelcome || SPStaticUtils.getBoolean("isElasticFrame"+it?.firstOpenWelContent)){
                return@requestDealerShow
            }
            // The key is written before the delayed show, so the dialog appears once per content
            // even if the screen closes within the delay. Null content makes the key
            // "isElasticFrame" followed by "null".
            SPStaticUtils.put("isElasticFrame"+it?.firstOpenWelContent, true)
            postDelayed({
                ConfirmDialog.ConfirmDialogBuilder(this)
                    .setMessage(it?.firstOpenWelContent)
                    .setCancel(null)
                    .show()
            }, 1500)
        }

        UpdateManager.getInstance().checkUpdate(false)
    }

    /**
     * 经销商名字接口
     */
    private fun requestDealerShow(callback: (res: DealerShowApi.Bean?) -> Unit) {
        // The callback runs only on a successful response with code 199 or 200. A failure is only
        // logged, so the welcome dialog is skipped for that launch.
        EasyHttp.get(this)
            .api(DealerShowApi())
            .request(object : OnHttpListener<HttpData<DealerShowApi.Bean>> {
                override fun onEnd(call: Call?) {

                }
                override fun onFail(e: Exception?) {
                    LogUtils.e("onHttpFail",e.toString())
                }

                override fun onSucceed(data: HttpData<DealerShowApi.Bean>?) {
                    data?.let {
                        val code = it.code
                        val dealer = it.content
                        // Any other code discards the content, and the stored dealerName keeps its
                        // previous value.
                        if(code == 199 || code == 200)  {
                            SPStaticUtils.put("dealerName", dealer?.showName)
                            homeFragment?.setDealerName(dealer?.showName)
                            callback(dealer)
                        }
                    }
                }
            })
    }

    override fun initListeners() {
        // Page changes from the tabs come only through this listener. Checking a radio button in
        // code, as onNewIntent does, also moves the pager.
        tabGroup?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_home -> selectTab(0)
                R.id.rb_user -> selectTab(1)
                else -> {}
            }
        }

        setOnClickListener(R.id.tv_new, R.id.tv_scan_goods)
    }

    /**
     * Only 0 and 1 move the pager. For example, a restored index of 1 shows the personal page, and
     * -1 or 2 change nothing.
     */
    private fun selectTab(position: Int) {
        if (position == -1) return
        when (position) {
            0, 1 -> {
                pager?.currentItem = position
            }

            else -> {}
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // 重新设置选项卡位置
        pagerAdapter?.let {
            // The extra class is mapped to its page index. An index other than 0 or 1 leaves both
            // buttons and the pager as they are.
            val index = it.getFragmentIndex(getSerializable(KEY_FRAGMENT_CLASS) as Class<*>?)
            when (index) {
                0 -> homeRadioButton?.isChecked = true
                1 -> userRadioButton?.isChecked = true
            }
        }
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig().navigationBarColor(R.color.white)
    }

    override fun onBackPressed() {

        // The first press only shows the hint. A second press that DoubleClickHelper counts as a
        // double click sends the app to the background.
        if (!DoubleClickHelper.isOnDoubleClick()) {
            // 显示一个吐司
            toast(R.string.home_exit_hint)
            return
        }

        // 移动到后台
        moveTaskToBack(false)

        // 延迟关闭所有 Activity
        postDelayed({
            // The task is moved back first and the activities are finished 300 ms later, so the
            // closing is not seen.
            DataManager.getInstance().finishAllActivities()
        }, 300)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt gives 0 when the key is missing, so the home page is selected then.
        selectTab(savedInstanceState.getInt(KEY_FRAGMENT_INDEX))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // With no pager, nothing is saved and a restore falls back to index 0.
        pager?.let { outState.putInt(KEY_FRAGMENT_INDEX, it.currentItem) }
    }

    @Throttle
    override fun onClick(view: View) {
        // A saved template with a path is sent through the same "templateChange" key that initView
        // listens on, with the path under "filePath". A null path sends nothing.
        if(view.id == R.id.tv_new) {
            TemplateCreateActivity.start(this, object : LabelEditActivity.OnTemplateChangedListener{
                override fun onTemplateSucceed(savePath: String?, isDelete: Boolean) {
                    if(savePath == null) return
                    val bundle = Bundle().apply { putString("filePath", savePath) }
                    dispatchResult("templateChange", bundle)
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // 回收资源
        pager?.adapter = null
        // Detaching the adapter and listener here lets the pages and this activity be released.
        tabGroup?.setOnCheckedChangeListener(null)

        // 解除蓝牙监听
        bluetoothManager.setConnectListener(null)
    }
}
