package com.galmedex.mtlabel.http.api

import r2.e_2

/**
 * 用户登录接口
 */
class LoginApi : e_2 {

    /** 账号 */
    private var accountNumber: String? = null

    /** 密码 */
    private var password: String? = null

    override fun f(): String {
        return "MHT/newUserLogin"
    }

    /**
     * Setters return this for chaining. Fields left unset stay null.
     */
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
