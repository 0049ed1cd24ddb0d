package com.galmedex.mtlabel.http.api

import r2.e_2

/**
 * 模版分享回调接口
 *
 */
class TemplateShareApi : e_2 {
    /**
     * tempId
     */
    private var tempId : String? = null

    /**
     * Setting again replaces the earlier id.
     */
    fun setTempId(templateId:String): TemplateShareApi {
        this.tempId = templateId
        return this
    }

    override fun f(): String {
        return "MHT/shareTemplate"
    }
}
