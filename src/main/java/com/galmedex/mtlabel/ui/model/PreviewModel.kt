/*
 * Links a serial position to the path of its preview image.
 */
package com.galmedex.mtlabel.ui.model

data class PreviewModel(

    val serializePosition:Int,

    val previewImagePath:String
) {


}
