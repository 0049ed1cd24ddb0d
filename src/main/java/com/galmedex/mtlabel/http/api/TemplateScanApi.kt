package com.galmedex.mtlabel.http.api

import r2.e_2

/**
 * 模版穿透扫描
 *
 */
class TemplateScanApi : e_2 {
    /**
     * tempId
     */
    private var tempId : String? = null

    /**
     * Setting again replaces the earlier id.
     */
    fun setTempId(templateId : String):TemplateScanApi{
        this.tempId = templateId
        return this
    }

    override fun f(): String {
        return "MHT/scanTemplate"
    }

}
