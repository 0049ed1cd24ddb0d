/*
 * Immutable pairing of a logo's display name with its image URL.
 */
package com.galmedex.mtlabel.ui.model

data class LogoModel(
    val logoName: String,
    val imageUrl: String
) {
}
