/*
 * Shows one category's logos in a four-column grid. Each cell loads the logo's imageUrl through
 * ImageLoader and shows its logoName under it.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.mtlabel.image.ImageLoader
import com.galmedex.mtlabel.ui.model.LogoModel

/**
 *    desc   : Logo 列表：一个分类下的 logo 图片和名字，四列
 */
class LogoAdapter(context: Context) : AppAdapter<LogoModel>(context) {

    /**
     * Four cells per row.
     */
    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager = GridLayoutManager(context, 4)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogoHolder = LogoHolder()

    inner class LogoHolder : ViewHolder(R.layout.logo_item) {

        private val imageView: ImageView? by lazy { findViewById(R.id.iv_logo_image) }
        private val nameView: TextView? by lazy { findViewById(R.id.tv_logo_name) }

        override fun onBindView(position: Int) {
            val logo = getItem(position)
            // The image is loaded only when the layout has the image view.
            imageView?.let { ImageLoader.with(context).load(logo.imageUrl).into(it) }
            nameView?.text = logo.logoName
        }
    }
}
