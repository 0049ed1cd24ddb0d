package com.galmedex.mtlabel.ui.activity

import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog

internal class LabelEditDoneCallbackTask(
    private val callback: ConfirmDialog.Callback?,
    private val dialog: BaseDialog
) : LabelEditActivity.SaveResultListener(true) {

    override fun onSaveSucceeded() {
        // Base save handling runs first, so the dialog is confirmed only after it.
        super.onSaveSucceeded()
        callback?.onConfirm(dialog)
    }
}
