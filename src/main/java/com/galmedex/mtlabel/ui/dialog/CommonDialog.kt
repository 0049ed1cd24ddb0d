/*
 * Shared builder for the app's dialogs: a title, a container for each dialog's own content, and
 * cancel and confirm buttons. Subclasses inflate their content with setCustomLayout and override
 * onClick for the buttons. They call autoDismiss, which closes the dialog only while autoDismiss
 * is true. Empty texts hide the title or a button. The divider shows only when both buttons are
 * visible.
 */
package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R

/**
 * The frame the app's message and input dialogs share: a title, their own content, and cancel
 * (tv_ui_cancel) and confirm (tv_ui_confirm) buttons whose clicks reach onClick.
 */
class CommonDialog {

    /**
     * The self type B lets chained setters return the subclass. The cast of this to B holds while
     * each subclass names itself as B, as the builders in the shown dialogs do.
     */
    @Suppress("UNCHECKED_CAST")
    open class Builder<B : Builder<B>>(context: Context) : BaseDialog.Builder<B>(context) {

        private var autoDismiss = true

        private val containerLayout: ViewGroup? by lazy { findViewById(R.id.fl_ui_container) }
        private val titleView: TextView? by lazy { findViewById(R.id.tv_ui_title) }
        private val cancelView: TextView? by lazy { findViewById(R.id.tv_ui_cancel) }
        private val lineView: View? by lazy { findViewById(R.id.v_ui_line) }
        private val confirmView: TextView? by lazy { findViewById(R.id.tv_ui_confirm) }

        init {
            setContentView(R.layout.base_dialog_common)
            // Both buttons send their clicks to onClick.
            setOnClickListener(R.id.tv_ui_cancel, R.id.tv_ui_confirm)
        }

        fun setCustomLayout(@LayoutRes id: Int): B {
            // The layout is attached into the container, so each call adds more content; with no
            // container, nothing is inflated.
            containerLayout?.let { LayoutInflater.from(context).inflate(id, it, true) }
            return this as B
        }

        fun setTitle(@StringRes id: Int): B = setTitle(getString(id))

        fun setTitle(text: CharSequence?): B {
            titleView?.text = text
            // Null or empty text hides the title entirely.
            titleView?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            return this as B
        }

        fun setConfirm(@StringRes id: Int): B = setConfirm(getString(id))

        fun setConfirm(text: CharSequence?): B {
            confirmView?.text = text
            confirmView?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            updateLine()
            return this as B
        }

        /**
         * Null leaves only the confirm button.
         */
        fun setCancel(@StringRes id: Int): B = setCancel(getString(id))

        fun setCancel(text: CharSequence?): B {
            cancelView?.text = text
            cancelView?.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            updateLine()
            return this as B
        }

        /**
         * Called after either button changes, so the divider follows the later of the two changes.
         */
        private fun updateLine() {
            lineView?.visibility =
                if (cancelView?.visibility == View.VISIBLE && confirmView?.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }

        /**
         * With false the buttons leave the dialog open; the listener dismisses it.
         */
        fun setAutoDismiss(dismiss: Boolean): B {
            autoDismiss = dismiss
            return this as B
        }

        /**
         * Subclasses call this from their click handlers, so setAutoDismiss(false) also covers
         * them.
         */
        fun autoDismiss() {
            if (autoDismiss) {
                dismiss()
            }
        }

        /**
         * Both buttons close the dialog unless a builder handles them itself.
         */
        override fun onClick(view: View) {
            autoDismiss()
        }
    }
}
