/*
 * Runs a registration screen where the user picks phone or email, requests a verification code for
 * that account, enters a password and a registration code, and submits them. Callers open it
 * through start, which launches it for a result and forwards the returned extras to an
 * OnRegisterListener. The radio group drives switchInputMode, which flips the shared isPhoneMode
 * flag. That flag then decides which validator, code request and error text onClick uses. Server
 * replies are matched on their numeric code to pick a toast, and success hands back the account,
 * the password and an email flag.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.RegexUtils
import com.gyf.immersionbar.ImmersionBar
import com.hjq.http.EasyHttp
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.http.api.GetEmailCodeApi
import com.galmedex.mtlabel.http.api.GetPhoneCodeApi
import com.galmedex.mtlabel.http.api.RegisterApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.FormBinder
import com.galmedex.widget.view.CountdownView
import com.galmedex.widget.view.SubmitButton
import com.hjq.http.listener.OnHttpListener
import okhttp3.Call

/**
 * Also acts as the editor-action listener for the registration-code field, so the keyboard's done
 * key can submit the form.
 */
class RegisterActivity : AppActivity(), TextView.OnEditorActionListener {

    private val registerTypeGroup: RadioGroup? by lazy { findViewById(R.id.rg_register_type) }
    private val phoneRadio: RadioButton? by lazy { findViewById(R.id.rb_phone) }
    private val emailRadio: RadioButton? by lazy { findViewById(R.id.rb_email) }
    private val phoneEmailInput: EditText? by lazy { findViewById(R.id.et_register_phone_email) }
    private val countdownView: CountdownView? by lazy { findViewById(R.id.cv_register_countdown) }
    private val codeInput: EditText? by lazy { findViewById(R.id.et_register_code) }
    private val passwordInput: EditText? by lazy { findViewById(R.id.et_register_password) }
    private val registerCodeInput: EditText? by lazy { findViewById(R.id.et_register_registerCode) }
    private val submitButton: SubmitButton? by lazy { findViewById(R.id.btn_register_commit) }

    /**
     * Starts true to match the default phone layout and the 11-character filter set in initView.
     * Afterwards only switchInputMode changes it.
     */
    private var isPhoneMode = true

    /**
     * Receives the outcome of a registration started through start.
     */
    interface OnRegisterListener {
        fun onRegistered(phone: String?, password: String?, byEmail: Boolean)

        /**
         * Has an empty default body, so implementers only need onRegistered.
         */
        fun onCancel() {}
    }

    companion object {

        /**
         * Each key is used both for the extras sent in by start and for the result extras sent
         * back by the submit success path, so the two sides must stay in step.
         */
        private const val PHONE_KEY = "phone"
        private const val PASSWORD_KEY = "password"
        private const val IS_EMAIL_KEY = "isEmail"

        @AppLog
        fun start(
            activity: BaseActivity,
            phone: String?,
            password: String?,
            isEmail: Boolean,
            listener: OnRegisterListener?
        ) {
            val intent = Intent(activity, RegisterActivity::class.java)
            intent.putExtra(PHONE_KEY, phone)
            intent.putExtra(PASSWORD_KEY, password)
            intent.putExtra(IS_EMAIL_KEY, isEmail)
            // Neither listener method runs when listener is null or the result carries no Intent.
            // Any non-OK result that does carry data counts as a cancel.
            activity.startActivityForResult(intent, object : BaseActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    if (listener != null && data != null) {
                        if (resultCode == Activity.RESULT_OK) {
                            listener.onRegistered(
                                data.getStringExtra(PHONE_KEY),
                                data.getStringExtra(PASSWORD_KEY),
                                data.getBooleanExtra(IS_EMAIL_KEY, false)
                            )
                        } else {
                            listener.onCancel()
                        }
                    }
                }
            })
        }
    }

    override fun initData() {
        // With no IS_EMAIL_KEY extra this reads false and phone mode is checked.
        if (getBoolean(IS_EMAIL_KEY)) {
            registerTypeGroup?.check(R.id.rb_email)
        } else {
            registerTypeGroup?.check(R.id.rb_phone)
        }
        // The branch below relies on check() having already updated isPhoneMode through the
        // listener set in initView. Otherwise isPhoneMode is still its initial true.
        val account: String? = getString(PHONE_KEY)
        // Prefilling happens only when the passed account fits the current mode. For example, an
        // email address passed while phone mode is checked is dropped, and the password is dropped
        // with it.
        if (isPhoneMode && RegexUtils.isMobileSimple(account)) {
            phoneEmailInput?.setText(account)
            passwordInput?.setText(getString(PASSWORD_KEY))
        } else if (!isPhoneMode && RegexUtils.isEmail(account)) {
            phoneEmailInput?.setText(account)
            passwordInput?.setText(getString(PASSWORD_KEY))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.register_activity
    }

    override fun initView() {
        setOnClickListener(countdownView, submitButton)
        registerCodeInput?.setOnEditorActionListener(this)
        // Applies ImmersionBar's title-bar handling to the radio group, the top view of this
        // layout.
        ImmersionBar.setTitleBar(this, findViewById(R.id.rg_register_type))
        submitButton?.let {
            // Registers every input with the submit button as the main view. The binding is
            // skipped entirely if the button is missing.
            FormBinder.with(this).addView(phoneEmailInput).addView(codeInput).addView(passwordInput)
                .addView(registerCodeInput).setMain(it).build()
        }

        // Phone mode is the starting state, so the 11-character limit is applied here before any
        // radio change.
        phoneEmailInput?.filters = arrayOf(InputFilter.LengthFilter(11))
        // The group parameter is not used; only the checked id matters. Ids outside the two
        // buttons are ignored.
        registerTypeGroup?.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_phone -> {
                    switchInputMode(false)
                }
                R.id.rb_email -> {
                    switchInputMode(true)
                }
            }
        }
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig().navigationBarColor(R.color.white).keyboardEnable(true)
    }

    @Throttle
    override fun onClick(view: View) {
        // 是否是计数器点击了
        if (view === countdownView) {
            // The tip is toasted before the mode-specific request runs its own validation.
            toast(R.string.password_forget_code_send_tips)
            if (isPhoneMode) {
                requestPhoneCode()
            } else {
                requestEmailCode()
            }
            return
        }

        // 是否是提交按钮点击了
        if (view === submitButton) {
            // The account is validated for the active mode first. For a failed check, the
            // validator has already shaken the field and shown its toast.
            if (isPhoneMode && !checkPhoneInput()) {
                submitButton?.showError(3000L)
                return
            } else if (!isPhoneMode && !checkEmailInput()) {
                submitButton?.showError(3000L)
                return
            } else if (codeInput?.text.toString().length != resources.getInteger(R.integer.sms_code_length)) {
                codeInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
                toast(R.string.common_code_error_hint)
                submitButton?.showError(3000L)
                return
            }
            hideKeyboard(currentFocus)

            toast(R.string.common_loading)

            // Fields are read as text at send time. A missing view yields the string "null",
            // because toString is called on a null Editable.
            EasyHttp.post(this)
                .api(
                    RegisterApi().apply {
                        setPhoneOrEmail(phoneEmailInput?.text.toString())
                        setPassword(passwordInput?.text.toString())
                        setVerificationCode(codeInput?.text.toString())
                        setRegisterCode(registerCodeInput?.text.toString())
                    }
                )
                .request(object : OnHttpListener<HttpData<Void?>> {
                    override fun onSucceed(result: HttpData<Void?>) {
                        when (result.code) {
                            // The button shows success, and after 1000 ms the account, password
                            // and !isPhoneMode go back as the result. These are the values start
                            // passes to onRegistered.
                            200 -> {
                                submitButton?.showSucceed()
                                postDelayed({
                                    val intent = Intent()
                                    intent.putExtra(PHONE_KEY, phoneEmailInput?.text.toString())
                                        .putExtra(PASSWORD_KEY, passwordInput?.text.toString())
                                        .putExtra(IS_EMAIL_KEY, !isPhoneMode)
                                    setResult(RESULT_OK, intent)
                                    finish()
                                }, 1000)
                            }
                            // The same numbers mean different things per endpoint. Here 199 is a
                            // wrong registration code, while the phone-code request treats 199 as
                            // an already registered account.
                            199 -> {
                                toast(R.string.register_registration_code_wrong)
                                postDelayed({
                                    submitButton?.showError(2000)
                                }, 1000)
                            }
                            201 -> {
                                toast(R.string.common_code_error_hint)
                                postDelayed({
                                    submitButton?.showError(2000)
                                }, 1000)
                            }
                            197 -> {
                                toast(R.string.register_phone_registered)
                                postDelayed({
                                    submitButton?.showError(2000)
                                }, 1000)
                            }
                            // A 198 reply uses the format error of whichever mode is active when
                            // the reply arrives.
                            198 -> {
                                var hint: Int = if (isPhoneMode) {
                                    R.string.common_phone_input_error
                                } else {
                                    R.string.common_email_input_error
                                }
                                toast(hint)
                                postDelayed({
                                    submitButton?.showError(2000)
                                }, 1000)
                            }
                            else -> {
                                // Unknown codes show the server's own message.
                                toast(result.msg)
                                postDelayed({
                                    submitButton?.showError(2000)
                                }, 1000)
                            }
                        }
                    }

                    // Transport failures show no toast; the button only switches to its error
                    // state after the same 1000 ms delay.
                    override fun onFail(e: Exception?) {
                        postDelayed({
                            submitButton?.showError(2000)
                        }, 1000)
                    }

                    override fun onStart(call: Call) {
                        submitButton?.showProgress()
                    }

                    override fun onEnd(call: Call) {}
                })
        }
    }

    /**
     * Returns false for a missing view too, since its text becomes the string "null". Shared by
     * submit and the phone code request.
     */
    private fun checkPhoneInput(): Boolean {
        // 检查手机号是否合法
        if (!RegexUtils.isMobileSimple(phoneEmailInput?.text.toString())) {
            phoneEmailInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
            toast(R.string.common_phone_input_error)
            return false
        }
        return true
    }

    private fun checkEmailInput(): Boolean {
        // 检查邮箱是否合法
        if (!RegexUtils.isEmail(phoneEmailInput?.text.toString())) {
            phoneEmailInput?.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim))
            toast(R.string.common_email_input_error)
            return false
        }
        return true
    }

    /**
     * 请求验证码
     */
    private fun requestPhoneCode() {
        if (!checkPhoneInput()) {
            return
        }

        EasyHttp.post(this)
            .api(
                GetPhoneCodeApi().apply {
                    setPhoneNumber(phoneEmailInput?.text.toString())
                    // Asks the server to judge registration status, which matches the 199 reply
                    // below that reports an already registered number.
                    setIsJudgeRegister(true)
                }
            )
            .request(object : OnHttpListener<HttpData<Void?>> {
                override fun onSucceed(result: HttpData<Void?>) {
                    when (result.code) {
                        // The countdown starts only on a 200 reply, so every other code leaves the
                        // code view tappable again at once.
                        200 -> {
                            toast(R.string.common_code_send_hint)
                            // 启动验证码倒计时
                            countdownView?.start()
                        }
                        198 -> {
                            toast(R.string.common_phone_input_error)
                        }
                        199 -> {
                            toast(R.string.register_phone_registered)
                        }
                        201 -> {
                            toast(R.string.common_code_send_frequently)
                        }
                        else -> {
                            toast(R.string.common_code_send_fail)
                        }
                    }
                }

                // A failed request shows its message, and the countdown does not start, so the
                // user can tap again straight away.
                override fun onFail(e: Exception?) { toast(e?.message) }
            })
    }

    /**
     * 请求验证码
     */
    private fun requestEmailCode() {
        // Unlike the phone request, only 200 and 199 get dedicated replies; every other code falls
        // through to the generic send failure.
        if (!checkEmailInput()) {
            return
        }

        EasyHttp.post(this)
            .api(
                GetEmailCodeApi().apply {
                    setEmail(phoneEmailInput?.text.toString())
                    setSendCodePurpose(true)
                }
            )
            .request(object : OnHttpListener<HttpData<Void?>> {
                override fun onSucceed(result: HttpData<Void?>) {
                    when (result.code) {
                        200 -> {
                            toast(R.string.common_code_send_hint)
                            // 启动验证码倒计时
                            countdownView?.start()
                        }

                        199 -> {
                            toast(R.string.register_email_registered)
                        }

                        else -> {
                            toast(R.string.common_code_send_fail)
                        }
                    }
                }

                // Same as the phone request: the exception message is toasted and no countdown
                // starts.
                override fun onFail(e: Exception?) { toast(e?.message) }
            })
    }

    /**
     * Only the done action is consumed; returning false for every other action leaves the default
     * editor handling in place.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            val button = submitButton
            // Submits only while the button is enabled, then goes through the same validation path
            // as a tap.
            if (button != null && button.isEnabled) {
                onClick(button)
            }
            return true
        }
        return false
    }

    /**
     * 输入模式切换
     */
    private fun switchInputMode(isEmailMode: Boolean) {
        // Existing text in the shared field is not cleared, so an entry typed in one mode stays
        // when the mode changes.
        if (isEmailMode) {
            isPhoneMode = false

            phoneEmailInput?.hint = getString(R.string.common_email_input_hint)
            phoneEmailInput?.inputType = InputType.TYPE_CLASS_TEXT
            // An empty filter array lifts the 11-character limit so full email addresses fit.
            phoneEmailInput?.filters = arrayOf()

            emailRadio?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            phoneRadio?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        } else {
            isPhoneMode = true

            phoneEmailInput?.hint = getString(R.string.common_phone_input_hint)
            phoneEmailInput?.inputType = InputType.TYPE_CLASS_PHONE
            // 限制手机号码输入个数
            phoneEmailInput?.filters = Array(1) { InputFilter.LengthFilter(11) }

            // The selected radio is shown in bold and the other in normal weight, mirroring the
            // email branch.
            emailRadio?.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            phoneRadio?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }
    }
}
