/*
 * Plugs into the EasyHttp request pipeline. requestSucceed turns an OkHttp response into the type
 * the caller asked for, while requestFail and downloadFail map raw errors to library exceptions
 * with localized messages. readCache, writeCache and clearCache store results as JSON in
 * HttpCacheManager's MMKV, keyed by HttpCacheManager.generateCacheKey. A session-expired HttpData
 * reply becomes a TokenException, and a TokenException that reaches requestFail sends the user
 * back to LoginActivity.
 */
package com.galmedex.mtlabel.http.model

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.google.gson.JsonSyntaxException
import com.hjq.http.request.HttpRequest
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.DataManager
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.activity.LoginActivity
import com.tencent.mmkv.MMKV
import exception.TokenException
import okhttp3.Headers
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.hjq.http.config.IRequestHandler
import com.hjq.http.exception.CancelException
import com.hjq.http.exception.FileMD5Exception
import com.hjq.http.exception.HttpException
import com.hjq.http.exception.ResponseException
import com.hjq.http.exception.ServerException
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 *    desc   : 请求处理类
 */
class RequestHandler(private val application: Application) : IRequestHandler {

    /** MMKV 对象 */
    private val mmkv: MMKV = MMKV.mmkvWithID("http_cache_id")

    /**
     * 读取缓存
     *
     * @param httpRequest       请求对象
     * @param type              需要解析的类型
     * @param cacheTime         缓存时间
     * @return                  缓存对象
     */
    override fun readCache(httpRequest: HttpRequest<*>, type: Type, cacheTime: Long): Any? {
        // 读取默认缓存
        val cacheKey: String = HttpCacheManager.generateCacheKey(httpRequest)
        val cacheValue: String? = HttpCacheManager.getMmkv().getString(cacheKey, null)
        // Missing, empty and empty-object values count as no cache, so the caller performs a real
        // request instead.
        if (cacheValue == null || "" == cacheValue || "{}" == cacheValue) {
            return null
        }
        com.hjq.http.EasyLog.printLog(httpRequest, "----- readCache cacheKey -----")
        com.hjq.http.EasyLog.printJson(httpRequest, cacheKey)

        com.hjq.http.EasyLog.printLog(httpRequest, "----- readCache cacheValue -----")
        com.hjq.http.EasyLog.printJson(httpRequest, cacheValue)

        // Parsed with the same singleton Gson that writeCache uses to serialize, so the stored
        // JSON round-trips into the requested type.
        return com.hjq.gson.factory.GsonFactory.getSingletonGson().fromJson<Any>(cacheValue, type)
    }

    override fun clearCache() {
        // 清除缓存
        HttpCacheManager.getMmkv().clearMemoryCache()
        // This drops the cached responses of every request, not just one key.
        HttpCacheManager.getMmkv().clearAll()
    }

    override fun downloadFail(
        httpRequest: HttpRequest<*>,
        exception: Exception
    ): Exception {
        // The three known response errors keep their own object with a localized message.
        // Everything else is mapped by requestFail().
        val e: Exception = if (exception is ResponseException) { // 请求成功，但是服务器返回错误
            val response: Response = exception.response
            exception.setMessage(String.format(
                application.getString(R.string.http_response_error),
                response.code, response.message
            ))
            exception
        }else if(exception is com.hjq.http.exception.NullBodyException){
            exception.setMessage(application.getString(R.string.http_response_null_body))
            exception
        }else if(exception is FileMD5Exception){
            exception.setMessage(application.getString(R.string.http_response_md5_error))
            exception
        }else{
            // Returns directly, so the timeout, offline and server mapping in requestFail also
            // applies to download errors.
            return requestFail(httpRequest,exception)
        }

        return e
    }

    override fun downloadStart(
        httpRequest: HttpRequest<*>,
        file: File
    ) {
        // Only delegates to the default implementation; nothing extra happens when a download
        // starts.
        super.downloadStart(httpRequest,file)
    }

    override fun requestSucceed(
        httpRequest: HttpRequest<*>,
        response: Response,
        type: Type
    ): Any {
        // 如果属于 Response 直接返回对象
        if (Response::class.java == type) {
            return response
        }

        // 检查 Http 请求是否成功，StatusCode != 2xx，抛出 Http 异常
        if (!response.isSuccessful) {
            // Any non-2xx status stops here; for example, a 404 yields a ResponseException
            // carrying the response along with its code and message.
            throw ResponseException(
                application.getString(R.string.http_response_error) + "，responseCode：" +
                        response.code + "，message：" + response.message, response
            )
        }

        // 如果属于 Headers 直接返回对象
        if (Headers::class.java == type) {
            return response.headers
        }

        val body: ResponseBody = response.body!!

        // 如果属于 InputStream 直接返回对象
        if (InputStream::class.java == type) {
            // The stream is returned unread, so the caller owns it and must close it, and nothing
            // is logged for this type.
            return body.byteStream()
        }

        // 如果是 String、JSONObject、JSONArray 直接返回对象
        val text: String = try {
            // string() consumes the body, so it is read exactly once and every later branch works
            // on text.
            body.string()
        } catch (e: IOException) {
            throw com.hjq.http.exception.DataException(application.getString(R.string.http_data_explain_error), e)
        }

        // Logged before the type branches, so String, JSON and model results all appear in the
        // log.
        com.hjq.http.EasyLog.printJson(httpRequest, text)

        if (String::class.java == type) {
            return text
        }

        if (JSONObject::class.java == type) {
            try {
                return JSONObject(text)
            } catch (e: JSONException) {
                throw com.hjq.http.exception.DataException(application.getString(R.string.http_data_explain_error), e)
            }
        }

        if (JSONArray::class.java == type) {
            try {
                return JSONArray(text)
            } catch (e: JSONException) {
                throw com.hjq.http.exception.DataException(application.getString(R.string.http_data_explain_error), e)
            }
        }

        // 解析其他类型返回 Model 对象
        val data : Any? = try{
            // Any other type is parsed by Gson; malformed JSON becomes a DataException with the
            // same localized message as the branches above.
            com.hjq.gson.factory.GsonFactory.getSingletonGson().fromJson<Any>(text, type)
        }catch(e : JsonSyntaxException){
            throw com.hjq.http.exception.DataException(application.getString(R.string.http_data_explain_error), e)
        }

        if(data is HttpData<*>){
            // Only HttpData replies are checked; for example, code 100 with a login-expired
            // message throws here instead of returning data.
            if (data.isSessionExpired()) {
                // token 已过期
                throw TokenException(application.getString(R.string.http_token_error))
            }
        }
        return data!!
    }

    override fun getType(value: Any?): Type {
        // Defers unchanged to the interface's default type resolution.
        return super.getType(value)
    }

    override fun writeCache(
        httpRequest: HttpRequest<*>,
        response: Response,
        result: Any
    ): Boolean {
        // 写入缓存
        val cacheKey: String = HttpCacheManager.generateCacheKey(httpRequest)
        val cacheValue: String? = com.hjq.gson.factory.GsonFactory.getSingletonGson().toJson(result)

        // Empty or {} results are not stored, matching the values readCache treats as missing, and
        // false tells the caller nothing was cached.
        if (cacheValue == null || "" == cacheValue || "{}" == cacheValue) {
            return false
        }

        com.hjq.http.EasyLog.printLog(httpRequest, "----- writeCache cacheKey -----")
        com.hjq.http.EasyLog.printJson(httpRequest, cacheKey)

        com.hjq.http.EasyLog.printLog(httpRequest, "----- writeCache cacheValue -----")
        com.hjq.http.EasyLog.printJson(httpRequest, cacheValue)

        // The result of commit() is returned as whether the cache write happened.
        return HttpCacheManager.getMmkv().putString(cacheKey, cacheValue).commit()
    }

    override fun requestFail(
        httpRequest: HttpRequest<*>,
        exception: Exception
    ): Exception {
        val e: Exception
        // HttpException and its subclasses pass through unchanged and keep any message set
        // earlier.
        if(exception is HttpException){
            if(exception is TokenException){
               // Starts LoginActivity from the application held by DataManager, sets the login
               // state to 0, and finishes every other activity, yet the exception is still
               // returned afterwards. FLAG_ACTIVITY_NEW_TASK is needed because an Application
               // context has no activity task.
               DataManager.getInstance().let {
                   val appContext = it.getApplication()
                   val intent = Intent(appContext, LoginActivity::class.java)
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                   appContext.startActivity(intent)
                   LoginManager.setLoginState(0)
                   it.finishAllActivities(LoginActivity::class.java)
               }
            }
            e = exception
        }else if (exception is SocketTimeoutException) {
            // Logs the path of the request that timed out before converting the exception.
            Timber.e(
                "请求URL：%s",
                httpRequest.getRequestApi().getApi()
            )
            e = com.hjq.http.exception.TimeoutException(
                this.application.getString(R.string.http_server_out_time),
                exception
            )
        } else if (exception is UnknownHostException) {
            val connectivityManager: ConnectivityManager =
                application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
            // An unknown host while offline is reported as a network error; with an active
            // connection it is treated as a server error.
            if (networkInfo == null || !networkInfo.isConnected) { // 判断是断网
                e = com.hjq.http.exception.NetworkException(
                    application.getString(R.string.http_network_error),
                    exception
                )
            } else {
                e = ServerException(application.getString(R.string.http_server_error), exception)
            }
        } else if (exception is IOException) {
            // Remaining IO failures map to CancelException, with the original exception kept as
            // its cause.
            e = CancelException("", exception)
        } else {
            // Anything not matched above is wrapped in a generic HttpException that keeps the
            // original message and cause.
            e = HttpException(exception.message, exception)
        }

        return e
    }

    override fun downloadSucceed(
        httpRequest: HttpRequest<*>,
        response: Response,
        file: File
    ) {
       // Only delegates to the interface's default behavior.
       super.downloadSucceed(
            httpRequest,
            response,
            file
        )
    }
}
