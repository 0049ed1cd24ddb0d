/*
 * Serializable label definition: width and height are set at construction, while mirroring,
 * direction, density, scale and serial position have defaults and the three content strings stay
 * null until assigned.
 */
package com.galmedex.mtlabel.ui.model

import java.io.Serializable

data class LabelModel(

    //标签的宽度和高度
    var labelWidth:Int,
    var labelHeight: Int

):Serializable {

    //打印镜像
    var mirrorMode:Boolean = false

    //打印方向
    var printDirection:Int = 0

    //打印浓度
    var printerPixels:Float = 8f

    var proportion:Float = 1f

    var serializePosition:Int = 1

    //元素的控件列表
    var controlsJsonString:String? = null

    //Excel数据源
    var excelDataJsonString:String? = null

    //背景图片转成的base64字符串
    var backgroundBase46:String? = null
}
