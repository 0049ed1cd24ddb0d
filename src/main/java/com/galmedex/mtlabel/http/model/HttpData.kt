/*
 * Wraps a server reply as a code, a message and content. Code 200 means success, and code 100 with
 * either spelling of the login-expired message means the session has ended.
 */
package com.galmedex.mtlabel.http.model

open class HttpData<T> {

    var code = 0
        private set
    var msg: String? = null
        private set
    var content: T? = null
        private set

    fun isSuccess(): Boolean {
        return 200 == code
    }

    fun isSessionExpired(): Boolean {
        return 100 == code && ("登陆过期" == msg || "登录过期" == msg)
    }
}
