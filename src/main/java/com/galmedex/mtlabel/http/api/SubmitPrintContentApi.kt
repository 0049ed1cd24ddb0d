/*
 * Extends SubmitPrinterInfoApi with a print count, a content image and a print length. It switches
 * the body to FORM and sends to the addSerialNumber path, overriding the path the parent would
 * give.
 */
package com.galmedex.mtlabel.http.api

import com.hjq.http.config.IRequestType
import com.hjq.http.model.BodyType
import java.io.File

class SubmitPrintContentApi : SubmitPrinterInfoApi(), IRequestType {

    private var printNumber: Int? = null

    /** 打印内容图片 */
    private var printContentImage: File? = null

    /** 打印长度 */
    private var printfLength: Int? = null
    override fun getBodyType(): BodyType {
       return BodyType.FORM
    }

    override fun getApi(): String {
        return "MHT/addSerialNumber"
    }

    /**
     * These setters return Unit, so unlike the other request classes they cannot be chained.
     */
    fun setPrintNumber(printNumber: Int){
        this.printNumber = printNumber
    }

    fun setPrintContentImage(printContentImage: File){
        this.printContentImage = printContentImage
    }

    fun setPrintfLength(printfLength: Int){
        this.printfLength = printfLength
    }
}
