/*
 * Pairs a drawable resource id with a URL as one mutable banner entry.
 */
package com.galmedex.mtlabel.ui.model

data class BannerModel(var drawableRes: Int, var url: String) {
}
