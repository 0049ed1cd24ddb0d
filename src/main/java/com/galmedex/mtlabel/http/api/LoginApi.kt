/*
 * Carries a login request to the newUserLogin path; the account number and password start as null
 * and are set through chained setters.
 */
package com.galmedex.mtlabel.http.api

import com.hjq.http.config.IRequestApi

/**
 * 用户登录接口
 */
class LoginApi : IRequestApi {

    /** 账号 */
    private var accountNumber: String? = null

    /** 密码 */
    private var password: String? = null

    override fun getApi(): String {
        return "MHT/newUserLogin"
    }

    fun setAccountNumber(accountNumber: String):LoginApi{
        this.accountNumber = accountNumber
        return this
    }

    fun setPassword(password: String):LoginApi{
        this.password = password
        return this
    }

    class Bean
}
