package com.galmedex.mtlabel.http.api

import r2.p_2
import v2.a_2
import java.io.File

class SubmitPrintContentApi : SubmitPrinterInfoApi(), p_2 {

    private var printNumber: Int? = null

    /** 打印内容图片 */
    private var printContentImage: File? = null

    /** 打印长度 */
    private var printfLength: Int? = null
    override fun c(): a_2 {
       return a_2.FORM
    }

    override fun f(): String {
        return "MHT/addSerialNumber"
    }

    /**
     * These setters return Unit, so they cannot be chained the way the builders in the other
     * request classes can.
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
