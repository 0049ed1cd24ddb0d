package com.galmedex.mtlabel.ui.activity

import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.ui.dialog.InputDialog

internal class LabelNameInputCallback(
    private val activity: LabelEditActivity
) : InputDialog.Callback<String> {

    /**
     * The entered name is uploaded with the label's current file path; position is ignored.
     */
    override fun onCompleted(dialog: BaseDialog?, position: Int, data: String) {
        activity.onUploadRequested(data, activity.labelView.filePath)
    }
}
