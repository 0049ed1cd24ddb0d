/*
 * Sends the login request and keeps the login state and remembered account in shared preferences.
 * A successful login stores the account and password, turns on auto-login and sets the state to 1.
 * logout clears only the state and auto-login, and clearLoginInfo also removes the stored account.
 */
package com.galmedex.mtlabel.manager

import com.blankj.utilcode.util.SPStaticUtils
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.http.api.LoginApi
import com.galmedex.mtlabel.http.model.HttpData
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import okhttp3.Call

/**
 *    desc   : 登录管理（登录状态与记住的账号）
 */
object LoginManager {

    private const val LOGIN_STATE_KEY = "loginState"

    /**
     * Server replies, whether they accept or refuse the login, arrive through onLoginResult;
     * request failures arrive through onLoginFailed.
     */
    interface LoginCallback {
        fun onLoginStart()

        fun onLoginResult(isSuccess: Boolean, errorMessage: String?)

        fun onLoginFailed(errorMessage: String?)
    }

    fun login(activity: BaseActivity, account: String, password: String, callback: LoginCallback) {
        EasyHttp.post(activity)
            .api(LoginApi().setAccountNumber(account).setPassword(password))
            .request(object : OnHttpListener<HttpData<LoginApi.Bean>> {
                override fun onStart(call: Call?) {
                    callback.onLoginStart()
                }

                override fun onSucceed(result: HttpData<LoginApi.Bean>) {
                    // Credentials and state are saved only when the server reports success, but
                    // the callback gets the result and message either way.
                    if (result.isSuccess()) {
                        SPStaticUtils.put("accountName", account)
                        SPStaticUtils.put("password", password)
                        SPStaticUtils.put("isAutoLoginKey", true)
                        setLoginState(1)
                    }
                    callback.onLoginResult(result.isSuccess(), result.msg)
                }

                override fun onFail(e: Exception?) {
                    // The message may be null when no exception, or no message, is given.
                    callback.onLoginFailed(e?.message)
                }
            })
    }

    /**
     * Only state 1 counts as logged in; a missing key reads as 0.
     */
    fun isLoggedIn(): Boolean = SPStaticUtils.getInt(LOGIN_STATE_KEY, 0) == 1

    fun setLoginState(state: Int) {
        SPStaticUtils.put(LOGIN_STATE_KEY, state)
    }

    /**
     * 退出登录：账号保留以便再次填写，不再自动登录
     */
    fun logout() {
        // The saved account and password stay so the form can be filled again.
        setLoginState(0)
        SPStaticUtils.put("isAutoLoginKey", false)
    }

    fun clearLoginInfo() {
        logout()
        SPStaticUtils.remove("accountName")
        SPStaticUtils.remove("password")
    }
}
