/*
 * Runs a forgot-password screen that checks a phone number or email with a verification code, then
 * hands off to PasswordResetActivity. Callers open it through start, which launches it for a
 * result and routes the outcome to an OnPasswordResetListener. The isPhoneMode flag, set by
 * switchAccountType from the launch extra or the title bar's right button, picks the validator,
 * hint, input type and send-code request. Tapping the countdown sends a code. Tapping commit
 * validates the account and code length, has the server verify the code, and on success opens the
 * reset screen, whose callback sets this screen's result and finishes it.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.LogUtils
import com.hjq.bar.TitleBar
import com.hjq.http.EasyHttp
import com.galmedex.base.BaseActivity
import com.galmedex.base.BaseActivity.ActivityResultListener
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.http.api.GetEmailCodeApi
import com.galmedex.mtlabel.http.api.GetPhoneCodeApi
import com.galmedex.mtlabel.http.api.VerifyCodeApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.FormBinder
import com.galmedex.widget.view.CountdownView
import com.hjq.http.listener.OnHttpListener

/**
 * 忘记密码
 */
class PasswordForgetActivity : AppActivity(), TextView.OnEditorActionListener {

    /**
     * Each view is looked up on first access, and every use goes through a safe call, so an id
     * missing from the layout turns that step into a no-op.
     */
    private val titleBar: TitleBar? by lazy { findViewById(R.id.tb_password_forget_title) }
    private val accountInput: EditText? by lazy { findViewById(R.id.et_password_forget_phone) }
    private val codeInput: EditText? by lazy { findViewById(R.id.et_password_forget_code) }
    private val countdownView: CountdownView? by lazy { findViewById(R.id.cv_password_forget_countdown) }
    private val commitButton: Button? by lazy { findViewById(R.id.btn_password_forget_commit) }

    /** 是否为手机号方式 */
    private var isPhoneMode: Boolean = true

    companion object {

        /**
         * These keys are shared by the launch intent, the result intent and initData. PHONE_KEY
         * carries the account text whether it is a phone number or an email.
         */
        private const val PHONE_KEY = "phone"
        private const val PASSWORD_KEY = "password"
        private const val IS_EMAIL_KEY = "isEmail"

        /**
         * 跳转并获取结果回调
         */
        @AppLog
        fun start(
            activity: BaseActivity,
            phone: String?,
            isEmail: Boolean,
            listener: PasswordResetActivity.OnPasswordResetListener?
        ) {
            // The passed account is only a prefill; initData checks it against the chosen mode
            // before showing it.
            val intent = Intent(activity, PasswordForgetActivity::class.java)
            intent.putExtra(PHONE_KEY, phone)
            intent.putExtra(IS_EMAIL_KEY, isEmail)
            // BaseActivity's startActivityForResult takes a listener object instead of a request
            // code, and ResultCallback turns the raw result into listener calls.
            activity.startActivityForResult(intent, ResultCallback(listener))
        }

        private class ResultCallback(
            private val listener: PasswordResetActivity.OnPasswordResetListener?
        ) : ActivityResultListener {

            override fun onActivityResult(resultCode: Int, data: Intent?) {
                // Without result data, as when the screen was left with back, onCancel is called.
                if (listener == null) {
                    return
                }
                // Only RESULT_OK with an intent counts as a reset. A result intent without the
                // isEmail extra reads as false.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    listener.onReset(data.getStringExtra(PHONE_KEY),
                        data.getStringExtra(PASSWORD_KEY),
                        data.getBooleanExtra(IS_EMAIL_KEY, false))
                } else {
                    // 取消啦
                    listener.onCancel()
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.password_forget_activity
    }

    override fun initData() {
        if (getBoolean(IS_EMAIL_KEY)) {
            switchAccountType(true)
        }
        val phone = getString(PHONE_KEY)
        if (phone != null && isPhoneMode && RegexUtils.isMobileSimple(phone)) {
            accountInput?.setText(phone)
        } else if (phone != null && !isPhoneMode && RegexUtils.isEmail(phone)) {
            accountInput?.setText(phone)
        }
    }

    override fun initView() {
        // The countdown view doubles as the send-code button, and both clicks land in onClick.
        setOnClickListener(countdownView, commitButton)
        codeInput?.setOnEditorActionListener(this)
        // The binder is built only when the commit button was found.
        commitButton?.let {
            FormBinder.with(this)
                .addView(accountInput)
                .addView(codeInput)
                .setMain(it)
                .build()
        }
    }

    /**
     * [TextView.OnEditorActionListener]
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Done on the code keyboard acts as a commit tap only while the button is enabled.
        // Returning true consumes the action, and false leaves it to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitButton?.let {
                if (it.isEnabled) {
                    onClick(it)
                    return true
                }
            }
        }
        return false
    }

    @Throttle
    override fun onClick(view: View) {
        // The tip toast comes before sendVerifyCode, so it shows even when validation there stops
        // the request.
        if (view === countdownView) {
            toast(R.string.password_forget_code_send_tips)
            sendVerifyCode()
        } else if (view === commitButton) {
            // The validator follows the current mode. On failure each one shakes the account field
            // and shows a toast.
            if (isPhoneMode && !validatePhone()) {
                return
            }
            if (!isPhoneMode && !validateEmail()) {
                return
            }
            // Only the length is checked locally, against the sms_code_length resource. Any other
            // length, including an empty field, shakes the code input and sends no request.
            if (codeInput?.text.toString().length !=
                resources.getInteger(R.integer.sms_code_length)) {
                codeInput?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                toast(R.string.common_code_error_hint)
                return
            }
            toast(R.string.password_forget_code_checking_tips)
            EasyHttp.post(this)
                .api(VerifyCodeApi().apply {
                    setPhoneOrEmail(accountInput?.text.toString())
                    setCode(codeInput?.text.toString())
                })
                .request(object : OnHttpListener<HttpData<Void?>> {

                    override fun onSucceed(data: HttpData<Void?>) {
                        // Server code 200 moves on to the reset screen. Codes 201 and 202 show the
                        // expired and wrong-code messages, and any other code shows the server's
                        // msg.
                        when (data.code) {
                            200 -> {
                                // The reset screen gets the account text and the code that was
                                // just verified. Its onReset is what ends this screen.
                                PasswordResetActivity.start(this@PasswordForgetActivity,
                                    accountInput?.text.toString(),
                                    codeInput?.text.toString(),
                                    object : PasswordResetActivity.OnPasswordResetListener {
                                        override fun onReset(
                                            phone: String?,
                                            password: String?,
                                            isEmail: Boolean
                                        ) {
                                            // The result is set before finish, so the caller's
                                            // ResultCallback sees RESULT_OK with extras. The mode
                                            // extra comes from this screen's isPhoneMode, not from
                                            // the isEmail passed to onReset.
                                            setResult(RESULT_OK,
                                                Intent().apply {
                                                    putExtra(PHONE_KEY, phone)
                                                    putExtra(PASSWORD_KEY, password)
                                                    putExtra(IS_EMAIL_KEY, !isPhoneMode)
                                                })
                                            finish()
                                        }
                                    })
                            }
                            201 -> toast(R.string.common_code_has_expired)
                            202 -> toast(R.string.common_code_error_hint)
                            else -> toast(data.msg)
                        }
                    }

                    override fun onFail(e: Exception?) {
                        // A failed request is logged and its message shown.
                        LogUtils.e("onHttpFail", e.toString())
                        toast(e?.message)
                    }
                })
        }
    }

    /**
     * The title bar's tag records the current mode. A tag of "phone" switches to email, and any
     * other value, including none, selects phone mode.
     */
    override fun onRightClick(view: View) {
        switchAccountType(titleBar?.tag == "phone")
    }

    /**
     * 切换登录账号方式
     */
    private fun switchAccountType(isEmail: Boolean) {
        // Mode flag, right title, tag, hint and input type change together. Text already typed in
        // the account field is kept.
        if (isEmail) {
            isPhoneMode = false
            setRightTitle(R.string.password_forget_switch_phone_number)
            titleBar?.tag = "email"
            accountInput?.hint = getString(R.string.common_email_input_hint)
            accountInput?.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            isPhoneMode = true
            setRightTitle(R.string.password_forget_switch_email)
            titleBar?.tag = "phone"
            accountInput?.hint = getString(R.string.common_phone_input_hint)
            accountInput?.inputType = InputType.TYPE_CLASS_PHONE
        }
    }

    /**
     * Each validator returns false after shaking the account field and showing the matching error
     * toast, so callers only need to return.
     */
    private fun validateEmail(): Boolean {
        if (!RegexUtils.isEmail(accountInput?.text.toString())) {
            accountInput?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
            toast(R.string.common_email_input_error)
            return false
        }
        return true
    }

    private fun validatePhone(): Boolean {
        if (!RegexUtils.isMobileSimple(accountInput?.text.toString())) {
            accountInput?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
            toast(R.string.common_phone_input_error)
            return false
        }
        return true
    }

    /**
     * 发送手机或者邮箱验证码
     */
    private fun sendVerifyCode() {
        if (isPhoneMode) {
            if (!validatePhone()) {
                return
            }
            // The keyboard is hidden before the request. On success, the countdown starts and the
            // keyboard reopens on the code field 100 ms later.
            hideKeyboard(currentFocus)
            // 获取手机验证码接口
            EasyHttp.post(this)
                .api(GetPhoneCodeApi().apply {
                    setPhoneNumber(accountInput?.text.toString())
                    setIsJudgeRegister(false)
                })
                .request(object : OnHttpListener<HttpData<Void?>> {

                    override fun onSucceed(data: HttpData<Void?>) {
                        when (data.code) {
                            // Going by the toast strings, 198 is an invalid number, 199 an
                            // unregistered one and 200 a sent code. Any other code is reported as
                            // sending too often.
                            198 -> toast(R.string.common_phone_input_error)
                            199 -> toast(R.string.password_forget_phone_not_registered)
                            200 -> {
                                toast(R.string.common_code_send_hint)
                                countdownView?.start()
                                postDelayed({ showKeyboard(codeInput) }, 100)
                            }
                            else -> toast(R.string.common_code_send_frequently)
                        }
                    }

                    // A network failure shows its message, and the countdown does not start.
                    override fun onFail(e: Exception?) { toast(e?.message) }
                })
        } else {
            // The email branch follows the phone flow but has no 198 case. Any code other than 199
            // or 200 shows a send failure.
            if (!validateEmail()) {
                return
            }
            hideKeyboard(currentFocus)
            // 获取邮箱验证码接口
            EasyHttp.post(this)
                .api(GetEmailCodeApi().apply {
                    setEmail(accountInput?.text.toString())
                    setSendCodePurpose(false)
                })
                .request(object : OnHttpListener<HttpData<Void?>> {

                    override fun onSucceed(data: HttpData<Void?>) {
                        when (data.code) {
                            199 -> toast(R.string.password_forget_email_not_registered)
                            200 -> {
                                toast(R.string.common_code_send_hint)
                                countdownView?.start()
                                postDelayed({ showKeyboard(codeInput) }, 100)
                            }
                            else -> toast(R.string.common_code_send_fail)
                        }
                    }

                    // Unlike the verify request, this failure only shows a toast and is not
                    // logged.
                    override fun onFail(e: Exception?) { toast(e?.message) }
                })
        }
    }
}
