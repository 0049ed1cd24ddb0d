package com.galmedex.mtlabel.ui.activity

import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.ui.dialog.SelectDialog

internal class UploadFolderSelectCallback(
    private val activity: LabelEditActivity
) : SelectDialog.OnListener<String> {

    /**
     * The chosen folder name is uploaded with the label's current file path; position is ignored.
     */
    override fun onSelected(dialog: BaseDialog?, position: Int, data: String) {
        activity.uploadTemplate(data, activity.labelView.filePath)
    }
}
