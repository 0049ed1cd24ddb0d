/*
 * Tracks one font's name and download URL, plus mutable download state and progress.
 */
package com.galmedex.mtlabel.ui.model

data class FontModel(var fontName:String,var downloadUrl:String) {

    var isDownloading = false

    var isDownloaded = false

    var progress = 0
}
