/*
 * Shows the feedback form's chosen images in a grid of three columns. Each cell loads the image at
 * its string path or address through ImageLoader with a center crop, and shows its delete icon.
 * The adapter only creates and binds holders, while the item list and click handling come from
 * AppAdapter.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.image.ImageLoader

/**
 *    desc   : 意见反馈中的图片列表适配器
 */
class FeedbackImageAdapter(context: Context) : AppAdapter<String>(context) {

    private var spanCount = 3

    fun getSpanCount(): Int {
        return spanCount
    }

    fun setSpanCount(spanCount: Int) {
        this.spanCount = spanCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedbackImageHolder {
        return FeedbackImageHolder()
    }

    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager? {
        return GridLayoutManager(context, 3)
    }

    inner class FeedbackImageHolder :
        ViewHolder(R.layout.feedback_item) {

        private val imageView: ImageView? by lazy { findViewById(R.id.iv_image) }
        private val deleteView: ImageView? by lazy { findViewById(R.id.iv_delete) }

        override fun onBindView(position: Int) {
            // Set on every bind, so each cell shows its delete icon whatever a recycled holder
            // showed before.
            deleteView?.visibility = View.VISIBLE
            imageView?.let {
                ImageLoader.with(context)
                    .load(getItem(position))
                    .centerCrop()
                    .into(it)
            }
        }
    }
}
