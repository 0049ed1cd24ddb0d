/*
 * Opens the print preview for the label being edited, passing its pixel size, serialize position,
 * sheet capacity (1 when there is no sheet) and the model file path. When a preview is chosen, the
 * model file is deleted, and a positive serial number is applied to the label.
 */
package com.galmedex.mtlabel.ui.activity

import android.annotation.SuppressLint
import com.blankj.utilcode.util.FileUtils

class PrintPreviewLauncher(
    private val activity: LabelEditActivity,
    private val labelModelPath: String?
) {

    fun run() {
        activity.hideDialog()
        val labelView = activity.labelView
        PrintPreviewAllActivity.start(
            activity,
            labelView.pixelWidth,
            labelView.pixelHeight,
            labelView.serializePosition,
            activity.labelView.currentSheet?.capable ?: 1,
            null,
            labelModelPath,
            object : PrintPreviewAllActivity.OnPreviewListener {
                @SuppressLint("SetTextI18n")
                override fun onPreviewSelected(serialNum: Int?) {
                    FileUtils.delete(labelModelPath)
                    // A null or non-positive number, e.g. 0, leaves the label as it is, even
                    // though the file is already deleted; serial 3 with capacity 10 shows "3/10".
                    if (serialNum == null || serialNum <= 0) {
                        return
                    }
                    activity.labelView.applySerializePosition(serialNum, true)
                    activity.excelPreviewCount?.text = buildString {
                        append(serialNum)
                        append('/')
                        append(activity.labelView.currentSheet?.capable ?: 1)
                    }
                }
            }
        )
    }
}
