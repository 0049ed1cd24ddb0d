/*
 * Adapter for a horizontal tab bar of strings. It keeps one selected index. A tap asks the
 * optional listener, and the selection moves unless the listener returns false. Changing the
 * selection rebinds only the old and new rows, which restyle themselves from selectedPosition.
 * With fixed, each holder's width is the screen width divided by the item count at the time it is
 * created.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppAdapter

/**
 *    desc   : 横向标签栏：选中的标签高亮；MODE_LINE 还在它下面画一条线。fixed 时各标签平分宽度，否则按文字宽度排开并可横向滑动
 */
class BottomTabAdapter @JvmOverloads constructor(
    context: Context,
    private val mode: Int = MODE_LINE,
    private val fixed: Boolean = true
) : AppAdapter<String>(context) {

    companion object {
        const val MODE_LINE = 1
        const val MODE_TEXT = 2
    }

    interface OnTabSelectedListener {
        /**
         * Returns whether the tab becomes the selected one.
         */
        fun onTabSelected(recyclerView: RecyclerView?, position: Int): Boolean
    }

    /**
     * Starts at 0, so the first tab is shown selected before any tap.
     */
    private var selectedPosition = 0
    private var listener: OnTabSelectedListener? = null

    init {
        setOnItemClickListener { recyclerView, _, position ->
            if (listener?.onTabSelected(recyclerView, position) != false) {
                setSelectedPosition(position)
            }
        }
    }

    fun setOnTabListener(listener: OnTabSelectedListener?) {
        this.listener = listener
    }

    fun getSelectedPosition(): Int = selectedPosition

    fun setSelectedPosition(position: Int) {
        // Reselecting the current tab does nothing.
        if (position == selectedPosition) return
        val last = selectedPosition
        selectedPosition = position
        notifyItemChanged(last)
        notifyItemChanged(position)
    }

    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager =
        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

    /**
     * The bars span the screen's width, so a fixed tab takes its share of that.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder {
        val holder = TabHolder()
        // The count check avoids dividing by zero, e.g. 1080 px over 4 tabs gives 270 px each.
        if (fixed && itemCount > 0) {
            holder.itemView.layoutParams.width = context.resources.displayMetrics.widthPixels / itemCount
        }
        return holder
    }

    inner class TabHolder : ViewHolder(R.layout.bottom_tab_item) {

        private val titleView: TextView? by lazy { findViewById(R.id.tv_tab_title) }
        private val lineView: View? by lazy { findViewById(R.id.v_tab_line) }

        override fun onBindView(position: Int) {
            val selected = position == selectedPosition
            titleView?.text = getItem(position)
            titleView?.setTextColor(getColor(if (selected) R.color.colorPrimary else R.color.gray_66))
            titleView?.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // INVISIBLE keeps the line's space, so the title does not shift when selection
            // changes.
            lineView?.visibility = if (selected && mode == MODE_LINE) View.VISIBLE else View.INVISIBLE
        }
    }
}
