/*
 * Lets the user pick up to maxSelect images from the media store and returns their file paths.
 * start launches the screen and calls onSelected only on RESULT_OK with a non-empty list; any
 * other outcome reaches no listener. selectedImages is handed to ImageSelectAdapter, and the click
 * handler toggles it and then notifies that row. The image list is read on an IO coroutine and
 * handed to the adapter on the main thread.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.ui.adapter.ImageSelectAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 *    desc   : 选择图片：列出相册里的图片，最多选 maxSelect 张；只选一张时点中即返回
 */
class ImageSelectActivity : AppActivity() {

    companion object {
        private const val EXTRA_MAX_SELECT = "maxSelect"
        private const val EXTRA_PICTURES = "pictures"

        fun start(activity: BaseActivity, listener: ImageSelectListener?) {
            start(activity, 1, listener)
        }

        fun start(activity: BaseActivity, maxSelect: Int, listener: ImageSelectListener?) {
            val intent = Intent(activity, ImageSelectActivity::class.java)
            intent.putExtra(EXTRA_MAX_SELECT, maxSelect)
            activity.startActivityForResult(intent) { resultCode: Int, data: Intent? ->
                val pictures = data?.getStringArrayListExtra(EXTRA_PICTURES)
                if (resultCode == Activity.RESULT_OK && !pictures.isNullOrEmpty()) {
                    listener?.onSelected(pictures)
                }
            }
        }
    }

    interface ImageSelectListener {
        fun onSelected(data: List<String>)
    }

    private val selectedImages = ArrayList<String>()
    private val adapter by lazy { ImageSelectAdapter(this, selectedImages) }

    override fun getLayoutId(): Int = R.layout.image_select_activity

    override fun initView() {
        findViewById<RecyclerView>(R.id.rv_image_select_list)?.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val path = adapter.getItem(position)
            val maxSelect = getInt(EXTRA_MAX_SELECT, 1)
            // When remove returns true, the tap has deselected the image. Otherwise it is a new
            // pick, which is refused once the limit is reached. Example: with maxSelect 3 and
            // three already chosen, a fourth tap shows the hint and changes nothing.
            if (!selectedImages.remove(path)) {
                if (selectedImages.size >= maxSelect) {
                    toast(getString(R.string.image_select_max_hint, maxSelect))
                    return@setOnItemClickListener
                }
                selectedImages.add(path)
            }
            adapter.notifyItemChanged(position)
            // In single mode the first pick returns at once, without waiting for the right title.
            if (maxSelect == 1 && selectedImages.isNotEmpty()) {
                finishWithSelection()
            }
        }
    }

    /**
     * The images of the media store, newest first.
     */
    override fun initData() {
        lifecycleScope.launch(Dispatchers.IO) {
            val images = ArrayList<String>()
            // DATA holds each image's file path, and rows whose path is null are skipped.
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getString(0)?.let { images.add(it) }
                }
            }
            withContext(Dispatchers.Main) {
                adapter.setData(images)
            }
        }
    }

    /**
     * The right title returns the current selection but refuses an empty one with a hint.
     */
    override fun onRightClick(view: View) {
        if (selectedImages.isEmpty()) {
            toast(R.string.image_select_none_hint)
            return
        }
        finishWithSelection()
    }

    private fun finishWithSelection() {
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(EXTRA_PICTURES, selectedImages))
        finish()
    }
}
