/*
 * Shows gallery images for preview, loading each item's path into a zoomable PhotoView.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.galmedex.mtlabel.app.AppAdapter
import com.github.chrisbanes.photoview.PhotoView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.image.ImageLoader

/**
 *    desc   : 图库图片预览列表适配器
 */
class ImagePreviewAdapter(context: Context) : AppAdapter<String>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImagePreviewHolder {
        return ImagePreviewHolder()
    }

    inner class ImagePreviewHolder : ViewHolder(R.layout.image_preview_item) {

        /**
         * Casts the holder's root view, so the root of image_preview_item must be a PhotoView or
         * the first bind throws ClassCastException.
         */
        private val photoView: PhotoView by lazy { getItemView() as PhotoView }

        override fun onBindView(position: Int) {
            ImageLoader.with(context).load(getItem(position)).into(photoView)
        }
    }

}
