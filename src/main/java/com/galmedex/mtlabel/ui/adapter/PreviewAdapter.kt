/*
 * Lists the serial previews, one label image per position. The highlighted item is fixed when the
 * adapter is built and is matched by serial number, not by row index.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.mtlabel.image.ImageLoader
import com.galmedex.mtlabel.ui.model.PreviewModel

/**
 *    desc   : 序列号预览列表适配器：每个序号一张标签图，当前序号高亮
 */
class PreviewAdapter(context: Context, private val selectedPosition: Int) : AppAdapter<PreviewModel>(context) {

    /**
     * All rows use the same holder type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
        return PreviewViewHolder()
    }

    inner class PreviewViewHolder : ViewHolder(R.layout.print_preview_item) {

        private val numberView: TextView? by lazy { findViewById(R.id.tv_preview_number) }
        private val imageView: ImageView? by lazy { findViewById(R.id.iv_preview_image) }

        override fun onBindView(position: Int) {
            val item = getItem(position)
            numberView?.text = item.serializePosition.toString()
            // For example, with selectedPosition 3 the item whose serializePosition is 3 is
            // highlighted, whatever row it is in.
            numberView?.setTextColor(getColor(if (item.serializePosition == selectedPosition) R.color.colorPrimary else R.color.gray_99))
            imageView?.let { ImageLoader.with(context).load(item.previewImagePath).into(it) }
        }
    }
}
