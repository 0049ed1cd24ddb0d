/*
 * Sends a template id, set through a chained setter, to the scanTemplate path; the id stays null
 * until it is set.
 */
package com.galmedex.mtlabel.http.api

import com.hjq.http.config.IRequestApi

/**
 * 模版穿透扫描
 *
 */
class TemplateScanApi : IRequestApi {
    /**
     * tempId
     */
    private var tempId : String? = null

    fun setTempId(templateId : String):TemplateScanApi{
        this.tempId = templateId
        return this
    }

    override fun getApi(): String {
        return "MHT/scanTemplate"
    }

}
