package com.galmedex.mtlabel.http.api

import p2.c_2
import r2.e_2
import r2.k_2

/**
 * 商品接口
 */
class GoodsApi : e_2, k_2 {

    /** API申请的APP_ID */
    @c_2("app_id")
    private var appId: String = "YOUR_APP_ID"

    /** API中申请的APP_SECRET */
    @c_2("app_secret")
    private var appSecret: String = "YOUR_APP_SECRET"

    /**
     * 要查询的条形码
     */
    private var barcode: String? = null

    /**
     * The base ends with a slash and the path below has none at the start.
     */
    override fun d(): String {
        return "https://www.mxnzp.com/api/"
    }

    override fun f(): String {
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
     * Unlike the other setters, this one accepts null and clears an earlier barcode.
     */
    fun setBarcode(barcode: String?): GoodsApi {
        this.barcode = barcode
        return this
    }
}
