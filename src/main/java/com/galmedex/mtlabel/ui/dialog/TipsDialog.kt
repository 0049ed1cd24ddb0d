/*
 * Builds a small toast-style dialog from base_dialog_tips. The setters fill the icon and message
 * views directly. The delay is only stored, then read when the dialog shows, and the dialog
 * dismisses itself after it.
 */
package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.galmedex.base.BaseDialog
import com.galmedex.base.action.AnimStyleConstants
import com.galmedex.mtlabel.R

/**
 * An icon and a message that close by themselves after a while (2 seconds unless set).
 */
class TipsDialog {

    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        /**
         * Lazy, so the lookup runs at first use, after init has set the content view; a plain
         * initializer would run before setContentView.
         */
        private val iconView: ImageView? by lazy { findViewById(R.id.iv_base_tips_icon) }
        private val messageView: TextView? by lazy { findViewById(R.id.tv_base_tips_message) }

        private var duration = 2000

        init {
            setContentView(R.layout.base_dialog_tips)
            setAnimStyle(AnimStyleConstants.TOAST_STYLE)
        }

        fun setIcon(@DrawableRes id: Int): Builder {
            iconView?.setImageResource(id)
            return this
        }

        fun setMessage(@StringRes id: Int): Builder {
            messageView?.setText(id)
            return this
        }

        /**
         * Milliseconds; read in onShow, so it takes effect only when set before the dialog shows.
         */
        fun setDuration(duration: Int): Builder {
            this.duration = duration
            return this
        }

        override fun onShow(dialog: BaseDialog?) {
            postDelayed({ dismiss() }, duration.toLong())
        }
    }
}
