/*
 * Runs the launch screen: it requires the user to accept an agreement once, then tries an
 * automatic login with stored credentials and opens either the home screen or the login screen. An
 * IP lookup starts on every launch and runs separately from the rest; its callback stores the IP
 * and city and adds the city as a global HTTP parameter. A flag in MMKV decides whether the
 * agreement dialog is shown or skipped. Confirming the dialog sets that flag and goes on to
 * performAutoLogin, which is the only place the location SDK is set up and the deviceId parameter
 * is added.
 */
package com.galmedex.mtlabel.ui.activity

import android.content.Intent
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import com.galmedex.mtlabel.app.AppActivity
import com.amap.api.location.AMapLocationClient
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.DeviceUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyConfig
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.http.api.IPAddressApi
import com.galmedex.mtlabel.manager.LocationManager
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.galmedex.mtlabel.ui.fragment.HomeFragment
import com.galmedex.widget.view.SlantedTextView
import com.tencent.mmkv.MMKV
import com.galmedex.mtlabel.config.AppConfig
import java.util.Locale
import com.hjq.http.listener.OnHttpListener
import org.json.JSONObject
import timber.log.Timber

/**
 *  启动页
 */
class SplashActivity : AppActivity() {
    /**
     * This view is nullable and looked up lazily, so initListeners skips it if the layout has no
     * such view.
     */
    private val debugLabelView: SlantedTextView? by lazy {
        findViewById(R.id.iv_splash_debug)
    }

    private val policyStore: MMKV = MMKV.defaultMMKV()

    /**
     * Once this flag is stored as true in the default MMKV, later launches skip the agreement
     * dialog.
     */
    private val policyKey = "userAgreementPolicy"

    override fun getLayoutId(): Int {
        return R.layout.splash_activity
    }

    override fun initActivity() {
        // If this splash is not the task root and was opened by a launcher MAIN intent, the app is
        // already running underneath it. Finishing here returns the user to that task instead of
        // adding another splash. super.initActivity is not reached on this path.
        if (!isTaskRoot) {
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == intent.action) {
                finish()
                return
            }
        }
        super.initActivity()
    }

    override fun initView() {
        // The IP request is sent before the agreement check and does not depend on its outcome.
        requestIpAddress()
        if (policyStore.getBoolean(policyKey, false)) {
            performAutoLogin()
        } else {
            showUserAgreementDialog()
        }
    }

    private fun performAutoLogin() {
        val isAutoLogin = SPStaticUtils.getBoolean("isAutoLoginKey")
        val username = SPStaticUtils.getString("accountName", null)
        val password = SPStaticUtils.getString("password")
        // Auto-login needs both the stored auto-login flag and a non-null account name. The
        // password is read with no null default.
        val canAutoLogin = username != null && isAutoLogin
        if (canAutoLogin) {
            LoginManager.login(this, username, password, object : LoginManager.LoginCallback {
                override fun onLoginFailed(message: String?) {
                    hideDialog()
                    // Every failure path waits 500 ms before opening the login screen.
                    postDelayed({ navigateToLogin() }, 500)
                }

                override fun onLoginStart() {
                    showDialog(1500L)
                }

                override fun onLoginResult(isSuccess: Boolean, message: String?) {
                    hideDialog()
                    if (isSuccess) {
                        HomeActivity.start(getContext(), HomeFragment::class.java)
                        finish()
                    } else {
                        postDelayed({
                            navigateToLogin()
                        }, 500)
                    }
                }
            })
        } else {
            postDelayed({
                navigateToLogin()
            }, 500)
        }
        // This runs whether or not a login was attempted. It is only reached after the agreement
        // is accepted, so the location privacy calls always come after that consent.
        initLocationSdk()
        EasyConfig.getInstance().addParam("deviceId", DeviceUtils.getUniqueDeviceId())
    }

    private fun navigateToLogin() {
        startActivity(LoginActivity::class.java)
        finish()
    }

    /**
     * 获取根据ip获取地理位置
     */
    private fun requestIpAddress() {
        com.hjq.http.EasyHttp.get(this).api(IPAddressApi()).request(IpAddressCallback())
    }

    private fun initLocationSdk() {
        Timber.i("初始化高德定位")
        // The privacy display and consent state is given to the AMap client before LocationManager
        // is set up.
        AMapLocationClient.updatePrivacyShow(this, true, true)
        AMapLocationClient.updatePrivacyAgree(this, true)
        LocationManager.getInstance().init(application)
    }

    /**
     * 显示用户协议
     */
    private fun showUserAgreementDialog() {
        // This builds two paragraphs, each indented by twice the sp_14 pixel size. The agreement
        // and policy titles are coloured and underlined, and tapping one opens its URL in
        // BrowserActivity.
        val builder = SpanUtils().appendLine()
            .appendSpace(resources.getDimensionPixelSize(R.dimen.sp_14) * 2)
            .append(getString(R.string.splash_user_agreement_tips_1))
            .append('《'.toString() + getString(R.string.login_user_agreement) + '》')
            .setForegroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setUnderline().setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    BrowserActivity.start(this@SplashActivity, getString(R.string.login_user_agreement_url))
                }
            }).append(getString(R.string.login_and))
            .append('《'.toString() + getString(R.string.login_privacy_policy) + '》')
            .setForegroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setUnderline().setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    BrowserActivity.start(this@SplashActivity, getString(R.string.login_privacy_policy_url))
                }
            }).appendLine(getString(R.string.splash_user_agreement_tips_2))
            .appendSpace(resources.getDimensionPixelSize(R.dimen.sp_14) * 2)
            .appendLine(getString(R.string.splash_user_agreement_tips_3))
            .create()
        // The dialog cannot be dismissed by back or an outside tap. Declining finishes the
        // activity, and agreeing stores the flag and continues to auto-login.
        ConfirmDialog.ConfirmDialogBuilder(this)
            .setWidthScale(0.75f)
            .setTitle(R.string.splash_user_agreement_title)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setMessage(builder)
            .setMessageGravity(Gravity.LEFT)
            .setCancel(R.string.splash_not_used)
            .setConfirm(R.string.splash_i_agree)
            .setListener(object : ConfirmDialog.ConfirmDialogListener {
                override fun onCancel(dialog: BaseDialog?) {
                    finish()
                }

                override fun onConfirm(dialog: BaseDialog?) {
                    policyStore.putBoolean(policyKey, true)
                    performAutoLogin()
                }

            }).show()
    }

    override fun initListeners() {
        debugLabelView?.apply {
            // The API environment name is shown in upper case. INVISIBLE hides the label but keeps
            // its space in the layout.
            setText(AppConfig.getApiEnv().uppercase(Locale.getDefault()))
            visibility = if (AppConfig.apiDebug) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
            .hideBar(BarHide.FLAG_HIDE_BAR)
    }

    /**
     * 禁用返回键
     */
    override fun onBackPressed() {

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    class IpAddressCallback : OnHttpListener<String?> {
        override fun onFail(e: Exception?) {
            LogUtils.e("onHttpFail", e.toString())
        }

        override fun onSucceed(result: String?) {
            try {
                LogUtils.dTag("getIpAddress1", result)
                result ?: return
                val s = Regex("\\{.+\\}").find(result)?.value
                if (s != null) {
                    // getString throws if a key is missing, and the catch below handles it. If
                    // only "cname" is missing, the IP has already been set while the city is not.
                    val jObj = JSONObject(s)
                    LogUtils.dTag("getIpAddress2", s)
                    IPAddressApi.setIpAddress(jObj.getString("cip"))
                    LogUtils.dTag("getIpAddress2", jObj.getString("cip"))
                    val cityName = jObj.getString("cname")
                    EasyConfig.getInstance().addParam("place", cityName)
                    IPAddressApi.setCityName(cityName)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}
