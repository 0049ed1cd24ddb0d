/*
 * Named MMKV store for HTTP caching, plus the key each request is cached under.
 */
package com.galmedex.mtlabel.http.model

import com.hjq.gson.factory.GsonFactory
import com.hjq.http.request.HttpRequest
import com.tencent.mmkv.MMKV

/**
 *    desc   : Http 缓存管理
 */
object HttpCacheManager {

    fun getMmkv(): MMKV = MMKV.mmkvWithID("http_cache_id")

    /**
     * 生成缓存的 key：接口路径加上请求参数
     */
    fun generateCacheKey(httpRequest: HttpRequest<*>): String {
        // The API path, a newline, then the request object as JSON, so one path with different
        // parameters yields different keys.
        return httpRequest.requestApi.api + "\n" + GsonFactory.getSingletonGson().toJson(httpRequest.requestApi)
    }
}
