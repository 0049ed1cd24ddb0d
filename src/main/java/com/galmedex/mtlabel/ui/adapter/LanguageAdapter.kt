/*
 * Lists the languages, one row per LanguageModel showing its name, a marker image shown only for
 * the selected entry, and a divider under every row but the last.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.model.LanguageModel

/**
 *    desc   : 语言设置
 */
class LanguageAdapter(context: Context) : AppAdapter<LanguageModel>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageHolder {
        return LanguageHolder()
    }


    inner class LanguageHolder : ViewHolder(R.layout.language_item) {

        private val nameView: TextView? by lazy { findViewById(R.id.tv_language_name) }
        private val flagView: ImageView? by lazy { findViewById(R.id.iv_download) }
        private val dividerView: View? by lazy { findViewById(R.id.v_divide) }

        override fun onBindView(position: Int) {

            // With 3 languages, position 2 hides its divider, while positions 0 and 1 show theirs.
            dividerView?.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE

            val data = getItem(position)
            nameView?.text = data.languageName
            // Set in both branches so a recycled row does not keep the marker of a language that
            // was selected before.
            flagView?.visibility = if (data.isSelected) View.VISIBLE else View.GONE
        }
    }


}
