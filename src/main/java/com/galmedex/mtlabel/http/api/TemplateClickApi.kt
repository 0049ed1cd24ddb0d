package com.galmedex.mtlabel.http.api

import r2.e_2

/**
 * 模板点击次数
 *
 */
class TemplateClickApi : e_2 {

    /**
     * templateId
     */
    private var tempId : String? = null

    override fun f(): String {
        return "MHT/addUpClickData"
    }

    /**
     * Setting again replaces the earlier id.
     */
    fun setTempId(templateId:String):TemplateClickApi{
        this.tempId = templateId
        return this
    }
}
