/*
 * Shows past template search keywords as text items that flow across the screen in rows.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.app.AppAdapter
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.galmedex.mtlabel.R

/**
 *    desc   : 模板搜索历史记录列表适配器
 */
class SearchHistoryAdapter(context: Context) : AppAdapter<String>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHistoryHolder {
        return SearchHistoryHolder()
    }

    /**
     * Flexbox with ROW and WRAP places keywords from left to right and starts a new line when the
     * next one does not fit, so each item takes its own text's width instead of a fixed grid cell.
     */
    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager? {
        return FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
    }

    inner class SearchHistoryHolder : ViewHolder(R.layout.template_search_history_item) {

        private val keywordView: TextView? by lazy { findViewById(R.id.tv_keyword) }

        override fun onBindView(position: Int) {
            // The item is the keyword string itself, shown unchanged.
            keywordView?.text = getItem(position)
        }
    }

}
