/*
 * Keeps the items in its own list and sends the matching fine-grained change notification after
 * each edit. It also carries a page number and a last-page flag for paged loading; these are plain
 * fields that callers read and update themselves. Subclasses supply the holders through the inner
 * ViewHolder.
 */
package com.galmedex.mtlabel.app

import android.content.Context
import android.view.View
import androidx.annotation.LayoutRes
import com.galmedex.base.BaseAdapter

/**
 * Adapter over a list of items, with the page state of lists that load page by page.
 */
abstract class AppAdapter<T>(context: Context) : BaseAdapter<AppAdapter<T>.ViewHolder>(context) {

    /**
     * getData returns this list itself, so edits made through it skip every notify call.
     */
    private val dataSet = ArrayList<T>()
    /**
     * Paging starts at page 1; the adapter never changes it on its own.
     */
    private var pageNumber = 1
    private var lastPage = false

    override fun getItemCount(): Int = dataSet.size

    fun getCount(): Int = dataSet.size

    fun getData(): MutableList<T> = dataSet

    fun setData(data: List<T>?) {
        // Passing null simply empties the list.
        dataSet.clear()
        if (data != null) {
            dataSet.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun addData(data: List<T>?) {
        // Null or empty input changes nothing and sends no notification.
        if (data.isNullOrEmpty()) {
            return
        }
        // With 10 items and 5 added, this reports 5 inserted items starting at position 10.
        val start = dataSet.size
        dataSet.addAll(data)
        notifyItemRangeInserted(start, data.size)
    }

    fun clearData() {
        dataSet.clear()
        notifyDataSetChanged()
    }

    /**
     * An out-of-range position throws, as it does in the other position-based methods.
     */
    fun getItem(position: Int): T = dataSet[position]

    fun setItem(position: Int, item: T) {
        dataSet[position] = item
        notifyItemChanged(position)
    }

    fun addItem(item: T) {
        addItem(dataSet.size, item)
    }

    fun addItem(position: Int, item: T) {
        dataSet.add(position, item)
        notifyItemInserted(position)
    }

    fun removeItem(position: Int) {
        dataSet.removeAt(position)
        notifyItemRemoved(position)
    }

    fun getPageNumber(): Int = pageNumber

    fun setPageNumber(number: Int) {
        pageNumber = number
    }

    fun isLastPage(): Boolean = lastPage

    fun setLastPage(last: Boolean) {
        lastPage = last
    }

    /**
     * An inner class, so each holder can reach its adapter's members.
     */
    abstract inner class ViewHolder : BaseAdapter<ViewHolder>.ViewHolder {

        constructor(@LayoutRes id: Int) : super(id)

        constructor(itemView: View) : super(itemView)
    }
}
