/*
 * Reports a click on a template by sending its id, set through a chained setter, to the
 * addUpClickData path.
 */
package com.galmedex.mtlabel.http.api

import com.hjq.http.config.IRequestApi

/**
 * 模板点击次数
 *
 */
class TemplateClickApi : IRequestApi {

    /**
     * templateId
     */
    private var tempId : String? = null

    override fun getApi(): String {
        return "MHT/addUpClickData"
    }

    fun setTempId(templateId:String):TemplateClickApi{
        this.tempId = templateId
        return this
    }
}
