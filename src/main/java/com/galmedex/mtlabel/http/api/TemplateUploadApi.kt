package com.galmedex.mtlabel.http.api

import r2.e_2
import r2.p_2
import v2.a_2
import java.io.File

/**
 * description 模板上传
 */
class TemplateUploadApi : e_2,p_2{
    
    /**
     * tempType
     */
   private var tempType : String? = null

    /**
     * temp
     */
    private var temp : File? = null

    override fun c(): a_2 {
        return a_2.FORM
    }

    override fun f(): String {
       return "MHT/addTemp"
    }

    fun setTempType(templateType:String):TemplateUploadApi{
        this.tempType = templateType
        return this
    }

    /**
     * The path is wrapped in a File as it is. Whether it exists is not checked here.
     */
    fun setTemp(path : String):TemplateUploadApi{
         this.temp = File(path)
        return this
    }

    fun setTemp(file : File):TemplateUploadApi{
        this.temp = file
        return this
    }
}
