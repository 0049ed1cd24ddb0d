/*
 * Builds a barcode product lookup that goes to a third-party host instead of the default one.
 * getHost supplies that host, getApi supplies the path, and the renamed credential fields plus the
 * barcode form the request parameters.
 */
package com.galmedex.mtlabel.http.api

import com.galmedex.mtlabel.config.AppConfig
import com.hjq.http.annotation.HttpRename
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost

/**
 * 商品接口
 */
class GoodsApi : IRequestApi, IRequestHost {

    /** API申请的APP_ID */
    @HttpRename("app_id")
    private var appId: String = "YOUR_APP_ID"

    /** API中申请的APP_SECRET */
    @HttpRename("app_secret")
    private var appSecret: String = "YOUR_APP_SECRET"

    /**
     * 要查询的条形码
     */
    private var barcode: String? = null

    override fun getHost(): String {
        // The literal URL is handed to AppConfig.getThirdPartyHost, and the string it returns is
        // used as the host.
        return AppConfig.getThirdPartyHost("https://www.mxnzp.com/api/")
    }

    override fun getApi(): String {
        return "barcode/goods/details"
    }

    fun setAppId(appId: String): GoodsApi {
        this.appId = appId
        return this
    }

    fun setAppSecret(appSecret: String): GoodsApi {
        this.appSecret = appSecret
        return this
    }

    /**
     * Unlike the other setters, this one accepts null and leaves the barcode unset.
     */
    fun setBarcode(barcode: String?): GoodsApi {
        this.barcode = barcode
        return this
    }
}
