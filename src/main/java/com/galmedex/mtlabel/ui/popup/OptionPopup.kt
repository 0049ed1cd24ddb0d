/*
 * Builds a popup that lists options in a RecyclerView on a white bubble background and reports
 * taps back to the caller. The builder's init creates the list, installs an OptionAdapter and
 * registers itself as that adapter's click listener. setItems and its helpers then feed data into
 * the adapter. On a tap the builder may dismiss the popup first, then forwards the popup, position
 * and item to the caller's listener.
 */
package com.galmedex.mtlabel.ui.popup

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.base.BaseAdapter
import com.galmedex.base.BasePopup
import com.galmedex.base.action.AnimStyleConstants
import com.galmedex.mtlabel.R
import drawable.BubbleDrawable

/**
 *    desc   : 选择意见弹窗
 */
class OptionPopup {

    /**
     * 选项弹窗的 Builder 类
     */
    class OptionPopupBuilder(context: Context) : BasePopup.Builder<OptionPopupBuilder>(context),
        BaseAdapter.OnItemClickListener {

        /** 列表适配器  */
        private val adapter: OptionAdapter

        /** 是否在条目被点击后关闭弹窗  */
        private var dismissOnItemClick = true

        /** Item 事件监听  */
        private var itemClickListener: OnItemClickListener<Any>? = null

        /**
         * 设置列表项点击后是否自动关闭弹窗
         */
        fun setDismissOnItemClick(dismiss: Boolean): OptionPopupBuilder {
            dismissOnItemClick = dismiss
            return this
        }

        /**
         * CENTER and CENTER_VERTICAL switch to the scale animation before the base builder applies
         * the gravity. Any other gravity keeps whatever animation was already set.
         */
        override fun setGravity(gravity: Int): OptionPopupBuilder {
            when (gravity) {
                Gravity.CENTER_VERTICAL, Gravity.CENTER -> {
                    setAnimStyle(AnimStyleConstants.INSTANCE.scaleStyle)
                }
            }
            super.setGravity(gravity)
            return this
        }

        /**
         * 设置列表项集合（资源 id）
         */
        fun setItemResIds(@StringRes vararg ids: Int): OptionPopupBuilder {
            // Each string resource is resolved immediately, so the list holds plain Strings in the
            // same order as the ids.
            val items: MutableList<Any> = ArrayList(ids.size)
            for (id in ids) {
                items.add(getString(id)!!)
            }
            return setItems(items)
        }

        /**
         * 设置列表项集合（字符串 String）
         */
        fun setItemTexts(vararg items: String): OptionPopupBuilder {
            return setItems(listOf(*items))
        }

        /**
         * 设置列表项集合
         */
        fun setItems(items: List<Any>): OptionPopupBuilder {
            adapter.setData(items)
            return this
        }

        /**
         * 设置 Item 条目点击监听
         */
        fun setOnItemClickListener(listener: OnItemClickListener<*>?): OptionPopupBuilder {
            // The listener is widened to Any. At click time it receives the object stored at that
            // position, for example a String when the items came from setItemTexts.
            itemClickListener = listener as OnItemClickListener<Any>?
            return this
        }

        /**
         * [BaseAdapter.OnItemClickListener]
         */
        override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
            // The popup is dismissed before the caller's listener is invoked.
            if (dismissOnItemClick) { // 自动关闭弹窗
                dismiss()
            }
            itemClickListener?.onItemClick(getPopup(), position, adapter.getItem(position))
        }

        init {
            // The list itself is the content view, and WRAP_CONTENT sizes the popup to fit its
            // items.
            val view = RecyclerView(context)
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setContentView(view)
            // The adapter is created after setContentView and registered with this builder, so
            // taps reach onItemClick.
            adapter = OptionAdapter(this.context)
            adapter.setOnItemClickListener(this)
            view.setAdapter(adapter)
            // Wraps the list in a white bubble background oriented to the top and centered, with a
            // size taken from dp_10.
            BubbleDrawable.Builder(context)
                .setOrientation(Gravity.TOP)
                .setGravity(Gravity.CENTER)
                .setSize(context.resources.getDimensionPixelSize(R.dimen.dp_10))
                .setBackgroundColor(getColor(R.color.white))
                .apply(view)
        }
    }

    /**
     * 选项弹窗的适配器类
     */
    class OptionAdapter(context: Context) : AppAdapter<Any>(context) {

        /**
         * [RecyclerView]
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            // Every row uses the same plain TextView holder, so viewType is ignored.
            return OptionViewHolder()
        }

        /**
         * 条目的 ViewHolder 类
         */
        inner class OptionViewHolder : AppAdapter<Any>.ViewHolder(
            TextView(context)
        ) {
            /**
             * TextView 对象
             */
            private val textView: TextView by lazy { getItemView() as TextView }

            override fun onBindView(position: Int) {
                // Any item type is displayed through its toString().
                textView.text = getItem(position).toString()
                // Only the first row gets dp_12 top padding. Every row gets dp_10 bottom padding,
                // which leaves a gap above the first option and spaces the rows apart.
                textView.setPaddingRelative(
                        context.resources.getDimension(R.dimen.dp_12).toInt(),
                    if (position == 0) context.resources.getDimension(R.dimen.dp_12).toInt() else 0,
                    context.resources.getDimension(R.dimen.dp_12).toInt(),
                    context.resources.getDimension(R.dimen.dp_10).toInt()
                )
            }

            init {
                // Text color and size are set once when the holder is created, not on every bind.
                // The size is passed in pixels because getDimension already returns pixels.
                textView.setTextColor(getColor(R.color.black50))
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.sp_16))
            }
        }

    }

    /**
     * Item 点击监听器
     */
    interface OnItemClickListener<T> {
        /**
         * 当列表项被点击时回调
         */
        fun onItemClick(popup: BasePopup?, position: Int, data: T)
    }
}
