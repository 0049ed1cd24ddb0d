package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R

/**
 * Asks whether to save the label: confirm saves, cancel goes on without saving.
 */
class SaveDialog {

    class Builder(context: Context) : CommonDialog.Builder<Builder>(context) {

        private var listener: OnListener? = null

        init {
            setCustomLayout(R.layout.base_dialog_message)
            findViewById<TextView>(R.id.tv_base_message)?.setText(R.string.base_save_tips)
            setConfirm(R.string.base_save_confirm)
            setCancel(R.string.base_save_cancel)
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.tv_ui_confirm -> {
                    autoDismiss()
                    listener?.onConfirm(dialog)
                }
                R.id.tv_ui_cancel -> {
                    autoDismiss()
                    listener?.onCancel(dialog)
                }
            }
        }
    }

    interface OnListener {

        fun onConfirm(dialog: BaseDialog?)

        fun onCancel(dialog: BaseDialog?) {}
    }
}
