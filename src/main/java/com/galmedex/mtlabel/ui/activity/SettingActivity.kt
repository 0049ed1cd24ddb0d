/*
 * Shows the settings screen. It reads two print switches from SPStaticUtils and a debug flag from
 * MMKV, and wires taps to launch the receipt app, change language, clear caches, log out or delete
 * the account. Every destructive action goes through a ConfirmDialog whose listener class does the
 * work only after confirmation. Account deletion goes through an EasyHttp request whose callback
 * decides, by result code, whether to drop the login and return to LoginActivity. Cache clearing
 * runs on an IO coroutine and switches back to the main thread to refresh the size label.
 */
package com.galmedex.mtlabel.ui.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.hjq.http.EasyHttp
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.http.api.DeleteUserApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.CacheManager
import com.galmedex.mtlabel.manager.DataManager
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.widget.view.SwitchButton
import com.tencent.mmkv.MMKV
import com.galmedex.mtlabel.config.AppConfig
import com.galmedex.base.click.MultiClickListener
import com.galmedex.mtlabel.image.ImageLoader
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import com.hjq.http.listener.OnHttpListener

/**
 *    desc   : 设置界面
 */
class SettingActivity : AppActivity() {

    // 单据打印
    private val receiptSoftwareView: TextView? by lazy {
        findViewById(R.id.tv_receipt_software)
    }

    // 设置语言
    private val languageView: TextView? by lazy {
        findViewById(R.id.tv_language)
    }

    // 退出登录
    private val logoutView: TextView? by lazy {
        findViewById(R.id.tv_logout)
    }

    // 注销账户
    private val userLogoffView: TextView? by lazy {
        findViewById(R.id.tv_user_logoff)
    }

    // 清除缓存
    private val clearCacheView: TextView? by lazy {
        findViewById(R.id.tv_clear_cache)
    }

    /**
     * Its checked state mirrors the boolean stored under TOTAL_PRINTF_KEY;
     * TotalPrintfSwitchListener writes every toggle back to that key.
     */
    private val fullImageSwitch: SwitchButton? by lazy {
        findViewById(R.id.sb_setting_switch_full_image_print)
    }

    /**
     * Mirrors PAPER_OUT_DIRECTION_KEY the same way, through PaperOutDirectionSwitchListener.
     */
    private val paperOutSwitch: SwitchButton? by lazy {
        findViewById(R.id.sb_setting_switch_paper_out_direction)
    }

    // 当前版本
    private val currentVersionView: TextView? by lazy {
        findViewById(R.id.tv_current_version)
    }

    /**
     * onClick checks for this package with AppUtils and launches it when it is installed.
     */
    private val receiptPackageName = "com.galmedex.receipt"
    /**
     * Opened in BrowserActivity when the receipt package is not installed.
     */
    private val downloadUrl = "https://downloads.example/receipt/download.html"
    /**
     * The default MMKV instance; this screen uses it only for the "debug_mode" flag.
     */
    private val mmkv: MMKV = MMKV.defaultMMKV()

    /**
     * The nested listener classes are not inner classes, so they reach these keys through the
     * companion.
     */
    companion object {
        const val TOTAL_PRINTF_KEY = "total_printf_key"
        const val PAPER_OUT_DIRECTION_KEY = "paperout_direction_key"
    }


    override fun getLayoutId(): Int {
        return R.layout.setting_activity
    }

    override fun initData() {
        // The size text comes from CacheManager and is recomputed after a cache clear.
        clearCacheView?.text = CacheManager.getTotalCacheSize(this)
        // A key that was never stored reads as false, so the switch starts unchecked.
        fullImageSwitch?.setChecked(SPStaticUtils.getBoolean(TOTAL_PRINTF_KEY), false)
        paperOutSwitch?.setChecked(SPStaticUtils.getBoolean(PAPER_OUT_DIRECTION_KEY), false)

        // Passing false fills in the label on open without a toast.
        updateVersionText(false)
    }

    override fun initListeners() {

        fullImageSwitch?.setOnCheckedChangeListener(TotalPrintfSwitchListener())

        paperOutSwitch?.setOnCheckedChangeListener(PaperOutDirectionSwitchListener())

        // 点击版本号切换调试模式
        currentVersionView?.setOnClickListener(object : MultiClickListener() {
            override fun onMultiClick(view: View?) {
                // This reads the flag and stores its opposite, so each multi-click trigger flips
                // debug mode.
                val debugMode = mmkv.getBoolean("debug_mode", false)
                mmkv.putBoolean("debug_mode", !debugMode)
                // Redraws the label and toasts the new state.
                updateVersionText(true)
            }
        })
        // Routes taps on these five views to onClick below.
        setOnClickListener(
            receiptSoftwareView, languageView,
            clearCacheView, logoutView,
            userLogoffView
        )
    }

    @SuppressLint("SetTextI18n")
    private fun updateVersionText(isShowToast: Boolean) {
        val debugMode = mmkv.getBoolean("debug_mode", false)
        // Debug mode appends the debug label, e.g. version "3.1" becomes "V3.1(" + label + ")".
        // The early return skips the plain format.
        if (debugMode) {
            currentVersionView?.text = StringUtils.format(
                "V%s(%s)",
                AppConfig.getVersionName(),
                getString(R.string.setting_debug_mode)
            )
            if (isShowToast) {
                toast(R.string.setting_debug_mode_open_hint)
            }
            return
        }
        currentVersionView?.text = "V${AppConfig.getVersionName()}"
        if (isShowToast) {
            toast(R.string.setting_debug_mode_close_hint)
        }
    }

    @Throttle
    override fun onClick(view: View) {
        // Matches by reference against the lazily found views; a view missing from the layout is
        // null and never matches.
        if (view === receiptSoftwareView) {
            if (AppUtils.isAppInstalled(receiptPackageName)) {
                AppUtils.launchApp(receiptPackageName)
            } else {
                BrowserActivity.start(this@SettingActivity, downloadUrl)
            }
            return
        }
        if (view === logoutView) { // 退出登录
            // The dialog only collects confirmation; LogoutConfirmListener performs the logout.
            ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(R.string.common_hint)
                .setMessage(R.string.setting_exit_hint)
                .setListener(LogoutConfirmListener(this))
                .show()
            return
        }

        if (view === userLogoffView) { // 注销登录
            ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(R.string.setting_account_cancel_confirm)
                .setMessage(R.string.setting_account_cancel_tips)
                .setConfirm(R.string.setting_confirm_logout)
                .setListener(AccountCancelConfirmListener(this))
                .show()
            return
        }

        if (view === languageView) { // 切换语言
            startActivity(LanguageActivity::class.java)
            return
        }
        if (view === clearCacheView) { // 清理缓存
            ConfirmDialog.ConfirmDialogBuilder(this)
                .setTitle(R.string.common_hint)
                .setMessage(R.string.setting_clear_cache_hint)
                .setListener(ClearCacheConfirmListener(this))
                .show()
            return
        }
    }

    /**
     * On confirmation it sends DeleteUserApi through EasyHttp bound to the activity and hands the
     * result to DeleteUserCallback.
     */
    private class AccountCancelConfirmListener(private val activity: SettingActivity) :
        ConfirmDialog.ConfirmDialogListener {
        override fun onConfirm(dialog: BaseDialog?) {
            EasyHttp.get(activity)
                .api(DeleteUserApi())
                .request(DeleteUserCallback(activity))

        }
    }

    class DeleteUserCallback(private val activity: SettingActivity) :
        OnHttpListener<HttpData<Unit?>> {
        /**
         * A failed request is only logged. The user sees no toast and stays logged in.
         */
        override fun onFail(e: Exception?) {
            LogUtils.e("onHttpFail", e.toString())
        }

        override fun onSucceed(result: HttpData<Unit?>) {
            // Codes 100, 200 and 302 all end the session the same way. 301 keeps the session and
            // shows a failure toast, and any other code shows the server's msg.
            when (result.code) {
                100, 200 -> {
                    LoginManager.clearLoginInfo()
                    // LoginActivity is started before the others are finished, so
                    // finishAllActivities can keep it as the one remaining screen.
                    activity.startActivity(LoginActivity::class.java)
                    DataManager.getInstance().finishAllActivities(LoginActivity::class.java)
                    activity.toast(R.string.setting_account_cancel_success)
                }

                301 -> {
                    // 无权限注销该经销商账户
                    activity.toast(R.string.setting_cancel_dealer_account_fail)
                }

                302 -> {
                    LoginManager.clearLoginInfo()
                    activity.startActivity(LoginActivity::class.java)
                    DataManager.getInstance().finishAllActivities(LoginActivity::class.java)
                    activity.toast(R.string.setting_account_cancel_success)
                }
                else -> {
                    // Unknown codes show the server's message text as is.
                    activity.toast(result.msg)

                }
            }

        }

    }

    /**
     * 退出登录事件
     */
    private class LogoutConfirmListener(private val activity: SettingActivity) :
        ConfirmDialog.ConfirmDialogListener {

        /**
         * The same order as the account-deletion success path: logout, open LoginActivity, then
         * close every activity except LoginActivity.
         */
        override fun onConfirm(dialog: BaseDialog?) {

            // 退出登录
            LoginManager.logout()

            // 跳转到登录界面
            activity.startActivity(LoginActivity::class.java)

            // 销毁除登录页之外的其他界面
            DataManager.getInstance().finishAllActivities(LoginActivity::class.java)

        }
    }

    /**
     * 清理缓存事件
     */
    private class ClearCacheConfirmListener(private val activity: SettingActivity) :
        ConfirmDialog.ConfirmDialogListener {

        override fun onConfirm(dialog: BaseDialog?) {
            activity.showDialog(1000L)
            // The in-memory image cache is cleared on the calling thread before the background
            // work starts.
            ImageLoader.get(activity).clearMemory()
            // 在后台清理磁盘缓存，完成后回到主线程刷新界面
            activity.lifecycleScope.launch(Dispatchers.IO) {
                CacheManager.clearAppCache(activity)
                ImageLoader.get(activity).clearDiskCache()
                // Besides the app and image caches, this wipes the separate MMKV store with ID
                // "templateContent".
                MMKV.mmkvWithID("templateContent").clearAll()
                withContext(Dispatchers.Main) {
                    // Run on Main because it touches views. It shows the size measured after the
                    // deletions.
                    activity.clearCacheView?.text = CacheManager.getTotalCacheSize(activity)
                    activity.toast(R.string.setting_clear_cache_successful)
                }

            }
        }
    }

    /**
     * 打印整单信息开关事件
     */
    private class TotalPrintfSwitchListener : SwitchButton.OnCheckedChangeListener {

        override fun onCheckedChanged(button: SwitchButton, isChecked: Boolean) {
            // Persists right away, so the next initData shows the switch as the user left it.
            SPStaticUtils.put(TOTAL_PRINTF_KEY, isChecked)
        }

    }

    /**
     * 出纸方向开关事件
     */
    private class PaperOutDirectionSwitchListener : SwitchButton.OnCheckedChangeListener {

        override fun onCheckedChanged(button: SwitchButton, isChecked: Boolean) {
            // Stored under the key that initData reads back for paperOutSwitch.
            SPStaticUtils.put(PAPER_OUT_DIRECTION_KEY, isChecked)
        }
    }

}
