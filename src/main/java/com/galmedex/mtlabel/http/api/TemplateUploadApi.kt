/*
 * Uploads a template file with its type as a FORM body to the addTemp path. The file can be given
 * either as a File or as a path string, and every setter returns this for chaining.
 */
package com.galmedex.mtlabel.http.api

import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestType
import com.hjq.http.model.BodyType
import java.io.File

/**
 * description 模板上传
 */
class TemplateUploadApi : IRequestApi,IRequestType{
    
    /**
     * tempType
     */
   private var tempType : String? = null

    /**
     * temp
     */
    private var temp : File? = null

    override fun getBodyType(): BodyType {
        return BodyType.FORM
    }

    override fun getApi(): String {
       return "MHT/addTemp"
    }

    fun setTempType(templateType:String):TemplateUploadApi{
        this.tempType = templateType
        return this
    }

    /**
     * This overload only wraps the path in a File; nothing here checks that the file exists.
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
