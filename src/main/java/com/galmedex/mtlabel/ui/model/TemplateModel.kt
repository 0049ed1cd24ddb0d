/*
 * Describes a label template whose JSON keys map onto fields through Gson @SerializedName. It is
 * Serializable, so it can be handed around whole.
 */
package com.galmedex.mtlabel.ui.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TemplateModel(
    @SerializedName("templateUrl")
    val filePath: String,
) : Serializable {
    var id: String? = null

    @SerializedName("templateName")
    var name: String? = null
    var thumbnailFilePath: String? = null

    @SerializedName("templateWidth")
    var width: Int? = null

    @SerializedName("templateHeight")
    var height: Int? = null

    @SerializedName("templateImage")
    var imageUrl: String? = null
    var isGoodsModel: Boolean = false
    var printDirection: Int = 0
    var serializePosition = 1
    var excelRows: Int = 0

    /**
     * Only filePath decides equality and hashing, so two templates with the same path count as one
     * in sets and maps even when their other fields differ.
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
