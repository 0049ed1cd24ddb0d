/*
 * A save listener built with true that, after the base success handling, passes the dialog to the
 * save-dialog listener's confirm, if one is set.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.ui.dialog.SaveDialog

internal class LabelEditDoneCallbackTask(
    activity: LabelEditActivity,
    private val callback: SaveDialog.OnListener?,
    private val dialog: BaseDialog?
) : LabelEditActivity.SaveResultListener(activity, true) {

    override fun onSaveSuccess() {
        super.onSaveSuccess()
        callback?.onConfirm(dialog)
    }
}
