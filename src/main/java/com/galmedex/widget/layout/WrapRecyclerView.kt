/*
 * Puts header views ahead of the list. setAdapter wraps the given adapter in a ConcatAdapter
 * behind one shared HeaderAdapter, so headers added before or after setAdapter appear first. List
 * positions shift by the header count, and getAdapter returns the ConcatAdapter, not the caller's
 * adapter.
 */
package com.galmedex.widget.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 *    desc   : 可以加头部 View 的 RecyclerView：头部放在列表的内容之前
 */
class WrapRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val headerAdapter = HeaderAdapter()

    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(if (adapter == null) null else ConcatAdapter(headerAdapter, adapter))
    }

    fun inflate(@LayoutRes id: Int): View = LayoutInflater.from(context).inflate(id, this, false)

    fun addHeaderView(@LayoutRes id: Int): View = inflate(id).also { addHeaderView(it) }

    fun addHeaderView(view: View) {
        // A view already added is ignored, so it is never placed twice.
        if (headerAdapter.views.contains(view)) return
        headerAdapter.views.add(view)
        headerAdapter.notifyItemInserted(headerAdapter.views.size - 1)
    }

    fun removeHeaderView(view: View) {
        val index = headerAdapter.views.indexOf(view)
        if (index == -1) return
        headerAdapter.views.removeAt(index)
        headerAdapter.notifyItemRemoved(index)
    }

    /** Lets each header fill a whole row of a grid. */
    fun adjustSpanSize() {
        val manager = layoutManager as? GridLayoutManager ?: return
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Replaces any lookup set before and must run after a GridLayoutManager is set. The
            // header count is read on each call: with 2 headers and spanCount 3, positions 0 and 1
            // span 3 and every other item spans 1.
            override fun getSpanSize(position: Int): Int = if (position < headerAdapter.views.size) manager.spanCount else 1
        }
    }

    private class HeaderAdapter : Adapter<ViewHolder>() {
        val views = ArrayList<View>()

        override fun getItemCount(): Int = views.size

        /**
         * Each header gets its own view type from its identity, which onCreateViewHolder uses to
         * find that same view.
         */
        override fun getItemViewType(position: Int): Int = System.identityHashCode(views[position])

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            object : ViewHolder(views.first { System.identityHashCode(it) == viewType }) {}

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {}
    }
}
