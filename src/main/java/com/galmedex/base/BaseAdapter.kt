/*
 * Binds RecyclerView items through their holders. Each bind first reattaches the child-view click
 * listeners registered by view id, then lets the holder fill itself for the position. While
 * attached, the adapter keeps the RecyclerView, uses it as the parent when holders inflate a
 * layout, and passes it to every click listener. It also gives the RecyclerView a vertical
 * LinearLayoutManager if it has none. Item clicks go to both the item listener and the id-less
 * child listener.
 */
package com.galmedex.base

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter whose holders bind themselves by position and report item and child
 * clicks to the listeners set here.
 */
abstract class BaseAdapter<VH : BaseAdapter<VH>.ViewHolder>(val context: Context) : RecyclerView.Adapter<VH>() {

    fun interface OnItemClickListener {
        fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int)
    }

    fun interface OnItemChildClickListener {
        fun onItemChildClick(recyclerView: RecyclerView?, childView: View?, position: Int)
    }

    /**
     * Set only while attached: null before onAttachedToRecyclerView and again after detach.
     */
    private var recyclerView: RecyclerView? = null
    private var itemClickListener: OnItemClickListener? = null
    private var itemChildClickListener: OnItemChildClickListener? = null
    /**
     * Child click listeners keyed by view id, applied to each holder at bind time.
     */
    private val childClickListeners = SparseArray<OnItemChildClickListener>()

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Child listeners go on before onBindView, so a click listener the holder sets on the same
        // view in onBindView replaces them.
        holder.bindClicks()
        holder.onBindView(position)
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // Empty payloads mean a full bind; otherwise the holder gets the payloads, and by default
        // it rebinds fully.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            holder.bindClicks()
            holder.onBindViewPayloads(position, payloads)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = createLayoutManager(context) ?: LinearLayoutManager(context)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    /**
     * The layout manager set on a RecyclerView that has none; null gives a vertical list.
     */
    open fun createLayoutManager(context: Context): RecyclerView.LayoutManager? = null

    fun getString(@StringRes id: Int): String = context.getString(id)

    fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    /**
     * Without a child id the listener receives clicks on the whole item.
     */
    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        itemChildClickListener = listener
    }

    fun setOnItemChildClickListener(@IdRes id: Int, listener: OnItemChildClickListener?) {
        childClickListeners.put(id, listener)
        // Rebinds all items so the holders already shown pick up the new listener.
        notifyDataSetChanged()
    }

    abstract inner class ViewHolder : RecyclerView.ViewHolder {

        /**
         * Inflates against the attached RecyclerView so the root's layout params are read, without
         * adding the view to it.
         */
        constructor(@LayoutRes id: Int) : super(LayoutInflater.from(context).inflate(id, recyclerView, false))

        constructor(itemView: View) : super(itemView)

        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                // A click on a holder that is being removed or is not yet laid out has no position
                // and is dropped.
                if (position != RecyclerView.NO_POSITION) {
                    itemClickListener?.onItemClick(recyclerView, itemView, position)
                    itemChildClickListener?.onItemChildClick(recyclerView, itemView, position)
                }
            }
        }

        abstract fun onBindView(position: Int)

        open fun onBindViewPayloads(position: Int, payloads: List<Any>) {
            onBindView(position)
        }

        fun getItemView(): View = itemView

        fun <V : View> findViewById(@IdRes id: Int): V? = itemView.findViewById(id)

        internal fun bindClicks() {
            // A view id missing from this item is skipped, and a listener put as null leaves the
            // view with a click handler that does nothing.
            for (i in 0 until childClickListeners.size()) {
                val listener = childClickListeners.valueAt(i)
                findViewById<View>(childClickListeners.keyAt(i))?.setOnClickListener { view ->
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        listener?.onItemChildClick(recyclerView, view, position)
                    }
                }
            }
        }
    }
}
