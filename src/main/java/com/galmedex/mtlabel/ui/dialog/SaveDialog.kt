package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import com.galmedex.mtlabel.R

/**
 * Asks whether to save the label: confirm saves, cancel goes on without saving.
 */
class SaveDialog {

    class Builder(context: Context) : ConfirmDialog.ConfirmDialogBuilder(context) {

        init {
            setMessage(R.string.base_save_tips)
            setConfirm(R.string.base_save_confirm)
            setCancel(R.string.base_save_cancel)
        }
    }

    interface OnListener : ConfirmDialog.ConfirmDialogListener
}
