/*
 * Lists template folders with at most one selected. The selection lives in each item's selected
 * flag, not in the adapter. select rewrites every flag and rebinds all rows, and the getters find
 * the first flagged item.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.mtlabel.ui.model.TemplateLeftModel

/**
 *    desc   : 模板文件夹列表适配器（选中一项）
 */
class TemplateLeftAdapter(context: Context) : AppAdapter<TemplateLeftModel>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = FolderHolder()

    /** Marks the folder at [position] as the only selected one. */
    fun select(position: Int) {
        // A position outside the list clears every flag, leaving nothing selected.
        getData().forEachIndexed { i, item -> item.selected = i == position }
        // All rows are rebound because any row's flag may have changed.
        notifyDataSetChanged()
    }

    /** The position of the selected folder, or null when none is selected. */
    fun getSelectedPosition(): Int? = getData().indexOfFirst { it.selected }.takeIf { it != -1 }

    fun getSelectedItem(): TemplateLeftModel? = getSelectedPosition()?.let { getItem(it) }

    inner class FolderHolder : ViewHolder(R.layout.template_left_item) {

        private val nameView: TextView? by lazy { findViewById(R.id.tv_template_left_name) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            nameView?.text = item.name
            nameView?.setTextColor(getColor(if (item.selected) R.color.colorPrimary else R.color.gray_33))
            // The selected row's background is white; the others are gray.
            getItemView().setBackgroundColor(getColor(if (item.selected) R.color.white else R.color.gray_ee))
        }
    }
}
