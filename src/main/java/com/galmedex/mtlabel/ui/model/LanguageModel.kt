/*
 * Pairs a language name with a mutable selection flag; generated equality compares both fields.
 */
package com.galmedex.mtlabel.ui.model

data class LanguageModel(
    val languageName:String,
    var isSelected:Boolean = false
) {

    override fun toString(): String {
        return "LanguageModel(languageName=$languageName, selected=$isSelected)"
    }
}
