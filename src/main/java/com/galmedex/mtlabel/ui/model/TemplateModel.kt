package com.galmedex.mtlabel.ui.model

import z1.c_2

import java.io.Serializable

data class TemplateModel(
    @c_2("templateUrl")
    val filePath: String,
) : Serializable {
    var id: String? = null

    @c_2("templateName")
    var name: String? = null
    var thumbnailFilePath: String? = null

    @c_2("templateWidth")
    var width: Int? = null

    @c_2("templateHeight")
    var height: Int? = null

    @c_2("templateImage")
    var imageUrl: String? = null
    var isGoodsModel: Boolean = false
    var printDirection: Int = 0
    var serializePosition = 1
    var excelRows: Int = 0

    /**
     * Only filePath decides equality and hash, so models sharing a path match in sets and maps,
     * whatever their other fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TemplateModel

        if (filePath != other.filePath) return false

        return true
    }

    override fun hashCode(): Int {
        return filePath.hashCode()
    }
}
