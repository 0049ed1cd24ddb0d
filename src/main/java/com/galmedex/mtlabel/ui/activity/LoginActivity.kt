/*
 * Runs a login screen that switches between account and email modes, prefills its fields, checks
 * the input and the agreement before calling LoginManager.login, and animates the submit button
 * through the result. The shared mode state lives in the tag of accountTypeView: "email" in
 * account mode and "phone" in email mode, so the tag names the mode a tap on the icon switches to.
 * applyLoginMode is the one place that sets this tag. Taps on the submit button, the keyboard's
 * done action and a finished registration all flow into onClick, where validation runs before
 * login. LoginCallbackImpl and PasswordResetListenerImpl each hold the activity and write back
 * into its views.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.manager.FormBinder
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.fragment.HomeFragment
import com.galmedex.widget.view.SubmitButton

import com.galmedex.mtlabel.app.AppActivity

/**
 *    desc   : 登录界面
 */
class LoginActivity : AppActivity(), TextView.OnEditorActionListener {

    /**
     * Each view is found lazily on first access and typed nullable, so every use goes through a
     * safe call and does nothing when the id is absent from the layout.
     */
    private val accountLabelView: TextView? by lazy { findViewById(R.id.tv_account_login) }
    private val accountNumberView: EditText? by lazy { findViewById(R.id.et_login_phone) }
    private val passwordView: EditText? by lazy { findViewById(R.id.et_login_password) }
    private val forgetPasswordView: View? by lazy { findViewById(R.id.tv_login_forget) }
    private val protocolLayout: RelativeLayout? by lazy { findViewById(R.id.rl_privacy) }
    private val protocolView: CheckBox? by lazy { findViewById(R.id.cb_protocol) }
    private val protocolTextView: TextView? by lazy { findViewById(R.id.tv_protocol) }
    private val commitView: SubmitButton? by lazy { findViewById(R.id.btn_login_commit) }
    /**
     * Its tag carries the login mode that onClick, onAccountIconClick and the forgot-password and
     * register starts read; see applyLoginMode.
     */
    private val accountTypeView: AppCompatImageView? by lazy { findViewById(R.id.iv_login_account) }

    override fun getLayoutId(): Int {
        return R.layout.login_activity
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig().navigationBarColor(R.color.white)
    }

    override fun initData() {
        //获取缓存数据
        val savedAccount = SPStaticUtils.getString("accountName", null)
        // Only a saved account that passes RegexUtils.isEmail starts in email mode; any other value
        // leaves the mode as the layout sets it.
        if (savedAccount != null && RegexUtils.isEmail(savedAccount)) {
            //自动切换到邮箱登录
            applyLoginMode(true)
        }
        // Values handed in through start take precedence, and only when getString returns null for
        // a key does the saved preference fill the field. For example, start(ctx, null, "x") keeps
        // the saved account but sets the password to "x".
        accountNumberView?.setText(getString(KEY_ACCOUNT_NUMBER) ?: savedAccount)
        passwordView?.setText(getString(KEY_PASSWORD) ?: SPStaticUtils.getString("password", null))
        // The agreement box starts from the stored readAndAgree flag, which onProtocolChecked
        // keeps up to date.
        protocolView?.isChecked = SPStaticUtils.getBoolean("readAndAgree")
    }

    override fun initView() {
        // 设置点击事件
        setOnClickListener(protocolLayout, forgetPasswordView, commitView)

        // 键盘完成动作
        passwordView?.setOnEditorActionListener(this)

        // 绑定输入框与提交按钮
        commitView?.let {
            // The two input fields are registered with the submit button as the main view, and the
            // binder is built only when that button exists.
            FormBinder.with(this)
                .addView(accountNumberView)
                .addView(passwordView)
                .setMain(it)
                .build()
        }

        // 保存协议勾选状态
        protocolView?.setOnCheckedChangeListener(::onProtocolChecked)

        // 协议文本配置
        SpanUtils.with(protocolTextView)
            .append(getString(R.string.login_read_and_agree))
            .append("\u300a" + getString(R.string.login_user_agreement) + '\u300b')
            .setForegroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setUnderline()
            .setClickSpan(object : ClickableSpan() {
                // Both clickable spans open a URL string resource in BrowserActivity;
                // onDetachedFromWindow strips them from the text again.
                override fun onClick(widget: View) {
                    val url = getString(R.string.login_user_agreement_url)
                    BrowserActivity.start(this@LoginActivity, url)
                }
            })
            .append(getString(R.string.login_and))
            .append("\u300a" + getString(R.string.login_privacy_policy) + '\u300b')
            .setForegroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setUnderline()
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val url = getString(R.string.login_privacy_policy_url)
                    BrowserActivity.start(this@LoginActivity, url)
                }
            })
            .create()

        // 禁用文本高亮
        protocolTextView?.highlightColor = Color.TRANSPARENT

        // Tapping the mode icon flips between the two modes through onAccountIconClick.
        accountTypeView?.setOnClickListener(::onAccountIconClick)
    }

    /**
     * Persists every change, including toggles made by tapping protocolLayout, because setting
     * isChecked there fires this listener when the state changes.
     */
    private fun onProtocolChecked(buttonView: CompoundButton, isChecked: Boolean) {
        SPStaticUtils.put("readAndAgree", isChecked)
    }

    /**
     * The tag names the target mode. Tag "email" (account mode now) switches to email mode, while
     * any other tag, including none, switches to account mode.
     */
    private fun onAccountIconClick(v: View) {
        val isEmail = v.tag == "email"
        applyLoginMode(isEmail)
    }

    /**
     * Removes every span from the agreement text on detach, so the anonymous ClickableSpans, which
     * capture this activity, are dropped along with it.
     */
    override fun onDetachedFromWindow() {
        val text = protocolTextView?.text
        val spannable = if (text is Spannable) text else null
        if (spannable != null) {
            val spans = spannable.getSpans(0, spannable.length, Any::class.java)
            for (span in spans) {
                spannable.removeSpan(span)
            }
        }
        super.onDetachedFromWindow()
    }

    @Throttle
    override fun onClick(view: View) {
        when {

            view === forgetPasswordView -> { // 忘记密码
                // The third argument is true in email mode (tag "phone"). The listener passed in
                // writes the reset account and password back into this screen.
                PasswordForgetActivity.start(this, accountNumberView?.text.toString(), accountTypeView?.tag == "phone", PasswordResetListenerImpl(this))
            }

            view === protocolLayout -> {
                // A tap anywhere in the row inverts the box; a null isChecked counts as unchecked,
                // so the box becomes checked.
                protocolView?.isChecked = protocolView?.isChecked != true
            }

            view === commitView -> {
                // 账号模式下账号不能为空
                if (accountTypeView?.tag == "email" && accountNumberView?.text.toString().isEmpty()) {
                    accountNumberView?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    commitView?.showError(3000)
                    toast(R.string.common_phone_input_error)
                    return
                }
                // 邮箱模式下必须是合法邮箱
                if (accountTypeView?.tag == "phone" && !RegexUtils.isEmail(accountNumberView?.text.toString())) {
                    accountNumberView?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    commitView?.showError(3000)
                    toast(R.string.common_email_input_error)
                    return
                }
                // The agreement is checked last, so an invalid account is reported before a
                // missing agreement.
                if (protocolView?.isChecked != true) {
                    protocolLayout?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                    commitView?.showError(1000)
                    toast(R.string.login_check_agreement_tips)
                    return
                }

                hideKeyboard(currentFocus)

                val account = accountNumberView?.text.toString()
                val password = passwordView?.text.toString()

                // 输入的是邮箱时切换到邮箱登录
                if (RegexUtils.isEmail(account) && accountTypeView?.tag != "phone") {
                    applyLoginMode(true)
                }
                // The callback receives this activity and drives the button's progress, success
                // and error states.
                LoginManager.login(this, account, password, LoginCallbackImpl(this))
            }

            else -> {}
        }
    }

    /**
     * Submits only when the button is enabled, going through onClick so the same checks run. Every
     * other case returns false, which leaves the action to the editor's default handling.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // 点击软键盘的完成键就提交
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            val button = commitView
            if (button != null && button.isEnabled) {
                onClick(button)
                return true
            }
        }
        return false
    }

    /**
     * Passes the current input and mode to registration. The listener refills the fields in the
     * registered mode, moves the cursor to the end of the password and submits through onClick, so
     * validation and the agreement check still apply.
     */
    override fun onRightClick(view: View) {
        // 跳转到注册界面
        RegisterActivity.start(
            this,
            accountNumberView?.text.toString(),
            passwordView?.text.toString(),
            accountTypeView?.tag == "phone",
            object : RegisterActivity.OnRegisterListener {
                override fun onRegistered(account: String?, password: String?, byEmail: Boolean) {
                    applyLoginMode(byEmail)
                    accountNumberView?.setText(account)
                    passwordView?.setText(password)

                    // 密码框获取焦点并将光标移到末尾
                    passwordView?.requestFocus()
                    passwordView?.setSelection(passwordView?.text.toString().length)

                    // 自动提交表单
                    commitView?.let { onClick(it) }
                }
            }
        )
    }

    /**
     * Sets the label, hint, icon and tag together so they stay consistent. The icon and tag show
     * the other mode, the one a tap on the icon would switch to.
     */
    private fun applyLoginMode(isEmail: Boolean) {
        if (isEmail) {
            accountLabelView?.text = getString(R.string.login_email)
            accountNumberView?.hint = getString(R.string.common_email_input_hint)
            accountTypeView?.setImageResource(R.drawable.login_phone_ic)
            accountTypeView?.tag = "phone"
        } else {
            accountLabelView?.text = getString(R.string.login_account)
            accountNumberView?.hint = getString(R.string.login_account_input_hint)
            accountTypeView?.setImageResource(R.drawable.login_email_ic)
            accountTypeView?.tag = "email"
        }
    }

    /**
     * 跳转重置密码回调实现
     */
    class PasswordResetListenerImpl(private val activity: LoginActivity) :
        PasswordResetActivity.OnPasswordResetListener {
        /**
         * Refills the form from a completed password reset in the mode it reports, without
         * submitting, unlike the registration listener.
         */
        override fun onReset(account: String?, password: String?, isEmail: Boolean) {
            activity.applyLoginMode(isEmail)
            activity.accountNumberView?.setText(account)
            activity.passwordView?.setText(password)
        }
    }

    /**
     * 登录回调实现类
     */
    class LoginCallbackImpl(private val activity: LoginActivity) : LoginManager.LoginCallback {

        override fun onLoginStart() {
            activity.commitView?.showProgress()
        }

        /**
         * On success the button shows success after a 500 delay, then home opens 500 later and
         * this activity finishes. On failure the message is toasted and the error state follows
         * after 1000.
         */
        override fun onLoginResult(isSuccess: Boolean, errorMessage: String?) {
            if (isSuccess) {
                activity.postDelayed({ showLoginSuccess(activity) }, 500)
            } else {
                activity.toast(errorMessage)
                activity.postDelayed({ resetButtonAfterError(activity) }, 1000)
            }
        }

        private fun showLoginSuccess(activity: LoginActivity) {
            activity.commitView?.showSucceed()
            activity.postDelayed({ navigateHome(activity) }, 500)
        }

        private fun navigateHome(activity: LoginActivity) {
            HomeActivity.start(activity.getContext(), HomeFragment::class.java)
            activity.finish()
        }

        /**
         * Handled like an unsuccessful onLoginResult: toast the message, then show the error state
         * after 1000.
         */
        override fun onLoginFailed(errorMessage: String?) {
            activity.toast(errorMessage)
            activity.postDelayed({ resetButtonDelayed(activity) }, 1000)
        }

        private fun resetButtonAfterError(activity: LoginActivity) {
            activity.commitView?.showError(2000)
        }

        private fun resetButtonDelayed(activity: LoginActivity) {
            activity.commitView?.showError(2000)
        }

    }

    companion object {

        /**
         * These are the extra keys initData reads back. KEY_PASSWORD has the same text as the
         * preference key for the saved password, but extras and preferences are separate stores.
         */
        private const val KEY_ACCOUNT_NUMBER = "accountNumber"
        private const val KEY_PASSWORD = "password"

        @AppLog
        fun start(context: Context, phone: String?, password: String?) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(KEY_ACCOUNT_NUMBER, phone)
            intent.putExtra(KEY_PASSWORD, password)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only in that case.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

}
