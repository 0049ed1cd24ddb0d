/*
 * Pairs a display name with a selection flag, unselected by default.
 */
package com.galmedex.mtlabel.ui.model

data class TemplateLeftModel(
    var name: String,
    var selected: Boolean = false
)
