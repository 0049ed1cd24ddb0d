package com.galmedex.mtlabel.http.model

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.google.gson.w_2
import com.hjq.http.request.i_2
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
import r2.j_2
import s2.a_2
import s2.c_2
import s2.d_2
import s2.g_2
import s2.h_2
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
class RequestHandler(private val application: Application) : j_2 {

    /** MMKV 对象 */
    private val mmkv: MMKV = MMKV.j0("http_cache_id")

    /**
     * 读取缓存
     *
     * @param httpRequest       请求对象
     * @param type              需要解析的类型
     * @param cacheTime         缓存时间
     * @return                  缓存对象
     */
    override fun a(httpRequest: i_2<*>, type: Type, cacheTime: Long): Any? {
        // 读取默认缓存
        val cacheKey: String = HttpCacheManager.generateCacheKey(httpRequest)
        // The cache is read from HttpCacheManager's store, not from the mmkv field above.
        val cacheValue: String? = HttpCacheManager.getMmkv().getString(cacheKey, null)
        // Null, empty and "{}" are all treated as a miss. The same three values are refused on
        // write.
        if (cacheValue == null || "" == cacheValue || "{}" == cacheValue) {
            return null
        }
        com.hjq.http.i_2.q(httpRequest, "----- readCache cacheKey -----")
        com.hjq.http.i_2.n(httpRequest, cacheKey)

        com.hjq.http.i_2.q(httpRequest, "----- readCache cacheValue -----")
        com.hjq.http.i_2.n(httpRequest, cacheValue)

        return o2.b_2.b().o<Any>(cacheValue, type)
    }

    override fun b() {
        // 清除缓存
        HttpCacheManager.getMmkv().clearMemoryCache()
        // The in-memory copy is cleared first, then every stored entry.
        HttpCacheManager.getMmkv().clearAll()
    }

    override fun c(
        httpRequest: i_2<*>,
        e1: Exception
    ): Exception {
        // The three known response errors keep their own object with a localized message.
        // Everything else is mapped by h().
        val e: Exception = if (e1 is g_2) { // 请求成功，但是服务器返回错误
            val response: Response = e1.response
            e1.setMessage(String.format(
                application.getString(R.string.http_response_error),
                response.code(), response.message()
            ))
            e1
        }else if(e1 is s2.f_2){
            e1.setMessage(application.getString(R.string.http_response_null_body))
            e1
        }else if(e1 is c_2){
            e1.setMessage(application.getString(R.string.http_response_md5_error))
            e1
        }else{
            return h(httpRequest,e1)
        }

        return e
    }

    override fun d(
        httpRequest: i_2<*>,
        file: File
    ) {
        r2.i_2.c(this,httpRequest,file)
    }

    override fun e(
        httpRequest: i_2<*>,
        response: Response,
        type: Type
    ): Any {
        // 如果属于 Response 直接返回对象
        if (Response::class.java == type) {
            return response
        }

        // 检查 Http 请求是否成功，StatusCode != 2xx，抛出 Http 异常
        if (!response.isSuccessful) {
            throw g_2(
                application.getString(R.string.http_response_error) + "，responseCode：" +
                        response.code() + "，message：" + response.message(), response
            )
        }

        // 如果属于 Headers 直接返回对象
        if (Headers::class.java == type) {
            return response.headers()
        }

        // Throws NullPointerException when the response has no body.
        val body: ResponseBody = response.body()!!

        // 如果属于 InputStream 直接返回对象
        if (InputStream::class.java == type) {
            // This is returned before the body is read, so the stream is still unconsumed.
            return body.byteStream()
        }

        // 如果是 String、JSONObject、JSONArray 直接返回对象
        val text: String = try {
            // The body can be read only once, so every later branch uses this text.
            body.string()
        } catch (e: IOException) {
            throw s2.b_2(application.getString(R.string.http_data_explain_error), e)
        }

        // The raw body is logged before it is parsed.
        com.hjq.http.i_2.n(httpRequest, text)

        if (String::class.java == type) {
            return text
        }

        if (JSONObject::class.java == type) {
            try {
                return JSONObject(text)
            } catch (e: JSONException) {
                throw s2.b_2(application.getString(R.string.http_data_explain_error), e)
            }
        }

        if (JSONArray::class.java == type) {
            try {
                return JSONArray(text)
            } catch (e: JSONException) {
                throw s2.b_2(application.getString(R.string.http_data_explain_error), e)
            }
        }

        // 解析其他类型返回 Model 对象
        val data : Any? = try{
            o2.b_2.b().o<Any>(text, type)
        }catch(e : w_2){
            throw s2.b_2(application.getString(R.string.http_data_explain_error), e)
        }

        // The expiry check runs only for HttpData results. Other model types pass through with any
        // code.
        if(data is HttpData<*>){
            if (data.isSessionExpired()) {
                // token 已过期
                throw TokenException(application.getString(R.string.http_token_error))
            }
        }
        // A null parse result throws NullPointerException here.
        return data!!
    }

    override fun f(value: Any?): Type {
        return r2.i_2.e(this,value)
    }

    override fun g(
        httpRequest: i_2<*>,
        response: Response,
        result: Any
    ): Boolean {
        // 写入缓存
        val cacheKey: String = HttpCacheManager.generateCacheKey(httpRequest)
        // An empty or "{}" serialization is not stored, and any earlier entry under the key stays
        // in place.
        val cacheValue: String? = o2.b_2.b().z(result)

        if (cacheValue == null || "" == cacheValue || "{}" == cacheValue) {
            return false
        }

        com.hjq.http.i_2.q(httpRequest, "----- writeCache cacheKey -----")
        com.hjq.http.i_2.n(httpRequest, cacheKey)

        com.hjq.http.i_2.q(httpRequest, "----- writeCache cacheValue -----")
        com.hjq.http.i_2.n(httpRequest, cacheValue)

        // commit() returns the write result, so a failed write reports false.
        return HttpCacheManager.getMmkv().putString(cacheKey, cacheValue).commit()
    }

    override fun h(
        httpRequest: i_2<*>,
        e1: Exception
    ): Exception {
        val e: Exception
        if(e1 is d_2){
            // This runs only when the TokenException is also a d_2, as the outer check requires.
            if(e1 is TokenException){
               DataManager.getInstance().let {
                   // This local application is DataManager's and shadows the constructor property.
                   val application = it.getApplication()
                   val intent = Intent(application, LoginActivity::class.java)
                   // NEW_TASK is required to start an activity from an Application context.
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                   // The login screen is started before the login state is reset and the other
                   // screens are finished.
                   application.startActivity(intent)
                   LoginManager.setLoginState(0)
                   it.finishAllActivities(LoginActivity::class.java)
               }
            }
            e = e1
        }else if (e1 is SocketTimeoutException) {
            Timber.e(
                "请求URL：%s",
                httpRequest.s().f()
            )
            e = s2.i_2(
                this.application.getString(R.string.http_server_out_time),
                e1
            )
        } else if (e1 is UnknownHostException) {
            val connectivityManager: ConnectivityManager =
                application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
            // With no active or connected network, the error is reported as offline. Otherwise the
            // host itself could not be resolved.
            if (networkInfo == null || !networkInfo.isConnected) { // 判断是断网
                e = s2.e_2(
                    application.getString(R.string.http_network_error),
                    e1
                )
            } else {
                e = h_2(application.getString(R.string.http_server_error), e1)
            }
        } else if (e1 is IOException) {
            // Any other IOException is wrapped with an empty message.
            e = a_2("", e1)
        } else {
            // Any remaining exception is wrapped and keeps its own message.
            e = d_2(e1.message, e1)
        }

        return e
    }

    override fun i(
        httpRequest: i_2<*>,
        response: Response,
        file: File
    ) {
       r2.i_2.d(
            this,
            httpRequest,
            response,
            file
        )
    }
}
