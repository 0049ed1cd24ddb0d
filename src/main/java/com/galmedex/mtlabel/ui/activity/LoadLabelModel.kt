package com.galmedex.mtlabel.ui.activity

import com.galmedex.mtlabel.ui.model.LabelModel
import java.io.File
import com.galmedex.mtlabel.http.gson.GsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reading and parsing run on the caller's dispatcher; only postBindLabelModel runs on the main
 * thread.
 */
internal suspend fun loadLabelModel(activity: PrintSettingsActivity, file: File, labelModelPath: String) {
    val json = file.readText()
    val model = GsonProvider.getSingletonGson().fromJson(json, LabelModel::class.java)
    withContext(Dispatchers.Main) {
        activity.postBindLabelModel(model, labelModelPath)
    }
}
