/*
 * Shows gallery images in a three-column grid. Each cell is a thumbnail plus a checkbox that is
 * ticked when the image's string is found in the list passed to the constructor.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.image.ImageLoader

/**
 *    desc   : 图库选择列表适配器
 */
class ImageSelectAdapter(context: Context, selectedImages: List<String>) : AppAdapter<String>(
    context
) {

    /**
     * Keeps the caller's list reference, so if the caller changes that list, the ticks follow on
     * the next bind.
     */
    private val selectedImages = selectedImages

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageSelectHolder {
        return ImageSelectHolder()
    }

    override fun createLayoutManager(context: Context): RecyclerView.LayoutManager? {
        return GridLayoutManager(context, 3)
    }

    inner class ImageSelectHolder : ViewHolder(R.layout.image_select_item) {

        private val imageView: ImageView? by lazy { findViewById(R.id.iv_image_select_image) }
        private val checkBox: CheckBox? by lazy { findViewById(R.id.cb_image_select_check) }

        override fun onBindView(position: Int) {
            val data = getItem(position)

            imageView?.let {
                ImageLoader.with(context)
                    .asBitmap()
                    .load(data)
                    .into(it)
            }

            // Recomputed on each bind by an equality lookup, so a recycled cell never keeps
            // another image's tick.
            checkBox?.isChecked = selectedImages.contains(data)
        }
    }


}
