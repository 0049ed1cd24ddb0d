/*
 * A message dialog built on CommonDialog. Either button first calls autoDismiss and then tells the
 * listener, passing the dialog. Only onConfirm must be implemented; onCancel defaults to nothing.
 * The builder is open, so SaveDialog presets its texts on it.
 */
package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R

/**
 * A message with cancel and confirm.
 */
class ConfirmDialog {

    open class ConfirmDialogBuilder(context: Context) : CommonDialog.Builder<ConfirmDialogBuilder>(context) {

        private val messageView: TextView? by lazy { findViewById(R.id.tv_base_message) }

        /**
         * Without a listener the buttons only close the dialog, subject to autoDismiss.
         */
        private var listener: ConfirmDialogListener? = null

        init {
            setCustomLayout(R.layout.base_dialog_message)
            // Lets the links of a spanned message be clicked.
            messageView?.movementMethod = LinkMovementMethod.getInstance()
        }

        fun setMessage(@StringRes id: Int): ConfirmDialogBuilder = setMessage(getString(id))

        fun setMessage(text: CharSequence?): ConfirmDialogBuilder {
            messageView?.text = text
            return this
        }

        fun setMessageGravity(gravity: Int): ConfirmDialogBuilder {
            messageView?.gravity = gravity
            return this
        }

        fun setListener(listener: ConfirmDialogListener?): ConfirmDialogBuilder {
            this.listener = listener
            return this
        }

        override fun onClick(view: View) {
            when (view.id) {
                R.id.tv_ui_confirm -> {
                    // The dialog is closed before the listener runs, so the listener gets a dialog
                    // that is already dismissed unless auto-dismiss is off.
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

    interface ConfirmDialogListener {

        fun onConfirm(dialog: BaseDialog?)

        /**
         * An empty default, so callers that only care about confirm skip it.
         */
        fun onCancel(dialog: BaseDialog?) {}
    }
}
