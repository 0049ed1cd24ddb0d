/*
 * A dialog picking one item of any type, with the confirm button hidden. Tapping a row closes the
 * dialog, subject to autoDismiss, and hands the listener the dialog, the index and the item
 * itself. Cancel closes and calls onCancel.
 */
package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R

/**
 * A list to pick one item from; tapping one reports it and closes the dialog.
 */
class SelectDialog {

    class Builder(context: Context) : CommonDialog.Builder<Builder>(context) {

        private val adapter = TextListAdapter(context)
        private var listener: OnListener<Any?>? = null

        init {
            setCustomLayout(R.layout.base_dialog_list)
            setConfirm(null)
            adapter.setOnItemClickListener { _, _, position ->
                autoDismiss()
                // The item is passed as stored in the adapter, not converted to text.
                listener?.onSelected(dialog, position, adapter.getItem(position))
            }
            findViewById<RecyclerView>(R.id.rv_base_list)?.adapter = adapter
        }

        fun setList(list: List<*>?): Builder {
            adapter.setData(list)
            return this
        }

        @Suppress("UNCHECKED_CAST")
        fun setListener(listener: OnListener<*>?): Builder {
            // The cast is unchecked; the listener's T must be the type of the list's items, or the
            // call fails only when a row is tapped.
            this.listener = listener as OnListener<Any?>?
            return this
        }

        override fun onClick(view: View) {
            // Only cancel is handled here because the confirm button is hidden.
            if (view.id == R.id.tv_ui_cancel) {
                autoDismiss()
                listener?.onCancel(dialog)
            }
        }
    }

    interface OnListener<T> {

        fun onSelected(dialog: BaseDialog?, position: Int, data: T)

        fun onCancel(dialog: BaseDialog?) {}
    }
}
