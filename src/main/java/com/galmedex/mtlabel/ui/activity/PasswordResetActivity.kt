/*
 * Takes a new password twice and submits it with the account and verification code that start
 * passed in. start launches the screen and maps its result to OnPasswordResetListener: RESULT_OK
 * with data calls onReset, and anything else, a back press included, calls onCancel. onClick
 * checks that both entries match, posts PasswordApi and, on success, returns the account, the
 * password and whether the account is an email. The keyboard's done action on the second field
 * runs the same path as the button.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.RegexUtils
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.http.api.PasswordApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.FormBinder
import com.galmedex.widget.view.SubmitButton
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import okhttp3.Call

/**
 * 重置密码: sets a new password for the phone or email whose code PasswordForgetActivity checked.
 */
class PasswordResetActivity : AppActivity(), TextView.OnEditorActionListener {

    interface OnPasswordResetListener {
        fun onReset(account: String?, password: String?, isEmail: Boolean)

        /**
         * It has an empty default, so a listener that does not care about cancelling needs only
         * onReset.
         */
        fun onCancel() {}
    }

    companion object {

        private const val ACCOUNT_KEY = "account"
        private const val CODE_KEY = "code"
        private const val PASSWORD_KEY = "password"
        private const val IS_EMAIL_KEY = "isEmail"

        fun start(activity: BaseActivity, account: String?, code: String?, listener: OnPasswordResetListener?) {
            val intent = Intent(activity, PasswordResetActivity::class.java)
            intent.putExtra(ACCOUNT_KEY, account)
            intent.putExtra(CODE_KEY, code)
            activity.startActivityForResult(intent, object : BaseActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    if (listener == null) {
                        return
                    }
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        listener.onReset(data.getStringExtra(ACCOUNT_KEY), data.getStringExtra(PASSWORD_KEY),
                            data.getBooleanExtra(IS_EMAIL_KEY, false))
                    } else {
                        listener.onCancel()
                    }
                }
            })
        }
    }

    private val passwordInput: EditText? by lazy { findViewById(R.id.et_password_reset_password1) }
    private val passwordAgainInput: EditText? by lazy { findViewById(R.id.et_password_reset_password2) }
    private val commitButton: SubmitButton? by lazy { findViewById(R.id.btn_password_reset_commit) }

    override fun getLayoutId(): Int {
        return R.layout.password_reset_activity
    }

    override fun initView() {
        setOnClickListener(commitButton)
        passwordAgainInput?.setOnEditorActionListener(this)
        commitButton?.let {
            FormBinder.with(this).addView(passwordInput).addView(passwordAgainInput).setMain(it).build()
        }
    }

    @Throttle
    override fun onClick(view: View) {
        if (view !== commitButton) {
            return
        }
        val password = passwordInput?.text.toString()
        // When the entries differ, the second field shakes, the button shows its error state and a
        // toast explains, all before any request is sent.
        if (password != passwordAgainInput?.text.toString()) {
            passwordAgainInput?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
            commitButton?.showError(3000)
            toast(R.string.password_reset_password_unlike)
            return
        }
        hideKeyboard(currentFocus)
        val account = getString(ACCOUNT_KEY)
        EasyHttp.post(this)
            .api(PasswordApi().setPhoneOrEmail(account).setVerificationCode(getString(CODE_KEY)).setNewPassword(password))
            .request(object : OnHttpListener<HttpData<Void?>> {

                override fun onStart(call: Call) {
                    commitButton?.showProgress()
                }

                override fun onSucceed(result: HttpData<Void?>) {
                    // A reply can carry a failure inside a completed request. Its msg is shown,
                    // the button shows an error, and the screen stays open.
                    if (!result.isSuccess()) {
                        toast(result.msg)
                        commitButton?.showError(2000)
                        return
                    }
                    commitButton?.showSucceed()
                    toast(R.string.password_reset_success)
                    // The account counts as an email whenever RegexUtils does not see it as a
                    // simple mobile number, so any string that is not a phone number is reported
                    // as an email.
                    setResult(RESULT_OK, Intent()
                        .putExtra(ACCOUNT_KEY, account)
                        .putExtra(PASSWORD_KEY, password)
                        .putExtra(IS_EMAIL_KEY, !RegexUtils.isMobileSimple(account)))
                    finish()
                }

                // A failed request only marks the button; this listener shows no toast.
                override fun onFail(e: Exception?) {
                    commitButton?.showError(2000)
                }
            })
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val button = commitButton
        // Only the done action with an enabled button submits. Returning false for any other
        // action leaves the keyboard to its default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE && button != null && button.isEnabled) {
            onClick(button)
            return true
        }
        return false
    }
}
