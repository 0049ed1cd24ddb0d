/*
 * Describes one file by path, with mutable PDF, checked, modified-time and name fields.
 */
package com.galmedex.mtlabel.ui.model

data class ExcelModel(var filePath: String) {

    var isPDF = false

    var isChecked = false

    var lastModified: String? = null

    var name: String? = null
}
