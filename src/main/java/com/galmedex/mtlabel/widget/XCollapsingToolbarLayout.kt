/*
 * Extends the Material CollapsingToolbarLayout to report collapse changes. It catches
 * setScrimsShown, records the state it is given and calls the listener only when that state
 * differs from the last one stored.
 */
package com.galmedex.mtlabel.widget

import android.content.Context
import android.util.AttributeSet

/**
 * 增加折叠监听事件
 */
class XCollapsingToolbarLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : com.google.android.material.appbar.CollapsingToolbarLayout(context, attrs, defStyleAttr) {

    interface CollapseListener {
        fun onCollapseChanged(view: XCollapsingToolbarLayout?, collapsed: Boolean)
    }

    private var collapseListener: CollapseListener? = null
    val isCollapsed: Boolean
        get() = collapsed
    /**
     * Holds the last state passed to setScrimsShown and backs isCollapsed.
     */
    private var collapsed = false

    /**
     * 设置折叠或展开监听器
     */
    fun setCollapseListener(listener: CollapseListener?) {
        collapseListener = listener
    }

    override fun setScrimsShown(collapsed: Boolean, animate: Boolean) {
        // The base call always animates, whatever value the caller passed for animate.
        super.setScrimsShown(collapsed, true)
        // Repeated calls with the same state are dropped, so the listener hears each change once.
        if (this.collapsed == collapsed) {
            return
        }
        this.collapsed = collapsed
        collapseListener?.onCollapseChanged(this, collapsed)
    }
}
