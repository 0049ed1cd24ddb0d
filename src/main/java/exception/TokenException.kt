package exception

import com.hjq.http.exception.HttpException

/**
 *    desc   : 登录失效异常
 */
class TokenException(message: String?) : HttpException(message)
