/*
 * Shows templates in a two-column grid. Each card has a name, a size in millimetres and an image
 * loaded with Glide from either an image URL or a thumbnail file.
 */
package com.galmedex.mtlabel.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.mtlabel.ui.model.TemplateModel

/**
 *    desc   : 模板列表适配器（缩略图、名称、尺寸）
 */
class TemplateRightAdapter(context: Context) : AppAdapter<TemplateModel>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = TemplateHolder()

    /**
     * Two cards per row.
     */
    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager = GridLayoutManager(context, 2)

    inner class TemplateHolder : ViewHolder(R.layout.template_right_item) {

        private val imageView: ImageView? by lazy { findViewById(R.id.iv_template_right_image) }
        private val nameView: TextView? by lazy { findViewById(R.id.tv_template_right_name) }
        private val sizeView: TextView? by lazy { findViewById(R.id.tv_template_right_size) }

        @SuppressLint("SetTextI18n")
        override fun onBindView(position: Int) {
            val item = getItem(position)
            nameView?.text = item.name
            // For example, width 40 and height 30 read "40mm*30mm".
            sizeView?.text = "${item.width}mm*${item.height}mm"
            // Cloud templates carry an image URL, local ones a thumbnail file taken from the label.
            imageView?.let { Glide.with(context).load(item.imageUrl ?: item.thumbnailFilePath).into(it) }
        }
    }
}
