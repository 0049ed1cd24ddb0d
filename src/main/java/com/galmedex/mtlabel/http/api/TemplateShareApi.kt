/*
 * Sends the id of a shared template to the shareTemplate path; setTempId stores it and returns
 * this for chaining.
 */
package com.galmedex.mtlabel.http.api

import com.hjq.http.config.IRequestApi

/**
 * 模版分享回调接口
 *
 */
class TemplateShareApi : IRequestApi {
    /**
     * tempId
     */
    private var tempId : String? = null

    fun setTempId(templateId:String): TemplateShareApi {
        this.tempId = templateId
        return this
    }

    override fun getApi(): String {
        return "MHT/shareTemplate"
    }
}
