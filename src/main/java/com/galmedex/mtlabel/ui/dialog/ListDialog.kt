/*
 * A dialog listing strings with no confirm button. Tapping a row closes the dialog, subject to
 * autoDismiss, and passes the row's text and index to the listener. The cancel button falls back
 * to CommonDialog's onClick. TextListAdapter draws the rows here and in SelectDialog.
 */
package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppAdapter

/**
 * A list of texts with the current one marked; tapping one reports it and closes the dialog.
 */
class ListDialog {

    class ListDialogBuilder(context: Context, private val list: List<String>) :
        CommonDialog.Builder<ListDialogBuilder>(context) {

        private val adapter = TextListAdapter(context)
        /**
         * Both values are nullable in the type, but taps always pass a non-null text and index.
         */
        private var listener: ((String?, Int?) -> Unit)? = null

        init {
            setCustomLayout(R.layout.base_dialog_list)
            setConfirm(null)
            adapter.setData(list)
            adapter.setOnItemClickListener { _, _, position ->
                autoDismiss()
                // The text comes from the same list given to the adapter, so it matches the tapped
                // row.
                listener?.invoke(list[position], position)
            }
            findViewById<RecyclerView>(R.id.rv_base_list)?.adapter = adapter
        }

        fun setSelection(position: Int): ListDialogBuilder {
            // Takes effect when rows are bound.
            adapter.selection = position
            return this
        }

        fun setListener(listener: (String?, Int?) -> Unit): ListDialogBuilder {
            this.listener = listener
            return this
        }
    }
}

/**
 * Rows of text for the list dialogs; the row at selection is shown selected.
 */
internal class TextListAdapter(context: Context) : AppAdapter<Any?>(context) {

    /**
     * -1 marks no row.
     */
    var selection = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = TextHolder()

    inner class TextHolder : ViewHolder(R.layout.base_dialog_list_item) {

        private val textView: TextView? by lazy { findViewById(R.id.tv_base_list_text) }

        override fun onBindView(position: Int) {
            // A null item shows as "null".
            textView?.text = getItem(position).toString()
            // The row's selected state marks the current item.
            textView?.isSelected = position == selection
        }
    }
}
