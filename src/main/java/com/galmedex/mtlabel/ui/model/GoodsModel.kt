/*
 * Serializable product record with a required barcode; every other text field defaults to an empty
 * string.
 */
package com.galmedex.mtlabel.ui.model

import java.io.Serializable

data class GoodsModel(
    val barcode:String,
    val goodsName:String = "",
    val price:String = "",
    val brand:String = "",
    val supplier:String = "",
    val standard:String = ""
):Serializable
