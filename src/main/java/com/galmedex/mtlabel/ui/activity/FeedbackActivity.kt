/*
 * Collects a feedback text, a contact field and a grid of picked images, then uploads them
 * together. The grid keeps an "add image" header view that is detached once the adapter holds
 * spanCount images and reattached when a delete drops it below that. On submit, each image is
 * compressed on the IO dispatcher into a new JPEG in the app cache. The request is then started on
 * the main thread. The progress dialog shown before the work is hidden in onEnd, and the screen
 * closes one second after success.
 */
package com.galmedex.mtlabel.ui.activity

import android.graphics.BitmapFactory
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PathUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.http.api.FeedbackApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.FormBinder
import com.galmedex.mtlabel.ui.adapter.FeedbackImageAdapter
import com.galmedex.mtlabel.ui.utils.PathAndGeometryUtils
import com.galmedex.widget.layout.WrapRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.hjq.http.listener.OnHttpListener
import okhttp3.Call
import java.io.File
import timber.log.Timber

class FeedbackActivity : AppActivity() {
    private val questionEdit by lazy { findViewById<EditText>(R.id.et_question_and_suggest) }
    private val contactEdit by lazy { findViewById<EditText>(R.id.et_contact_way) }
    private val imagesView by lazy { findViewById<WrapRecyclerView>(R.id.rv_images) }
    private val submitView by lazy { findViewById<TextView>(R.id.tv_submit_feedback) }

    private var addImageView: View? = null;

    private val imageAdapter = FeedbackImageAdapter(this)

    override fun getLayoutId(): Int {
        return R.layout.feedback_activity
    }

    override fun initView() {
        // spanCount serves as the image limit for both the header toggling and the picker's
        // remaining-slot count.
        val spanCount = imageAdapter.getSpanCount()
        submitView?.let {
            FormBinder.with(this).addView(questionEdit).addView(contactEdit)
                .setMain(it).build()
        }
        imageAdapter.setOnItemChildClickListener(R.id.iv_delete) { _, _, position ->
            val oldCount = imageAdapter.getCount();
            imageAdapter.removeItem(position)
            // Only a full grid had its header removed, so only then is it re-added. With spanCount
            // 4, deleting from 4 images re-adds it. Deleting from 3 skips this, since the header
            // is still attached and adding it again would duplicate it.
            if (oldCount == spanCount) {
                addImageView?.let {
                    imagesView?.addHeaderView(it)
                }
            }
        }
        imagesView?.setAdapter(imageAdapter)
        // The returned view is kept so the same instance can later be removed and re-added as the
        // count crosses spanCount.
        addImageView = imagesView?.addHeaderView(R.layout.feedback_item)
        addImageView?.setOnClickListener { onAddImageClick(spanCount) }
        setOnClickListener(submitView)
    }

    override fun initData() {
    }

    private fun onAddImageClick(spanCount: Int) {
        // Passes the remaining slots as the picker's limit. For example, with spanCount 4 and 1
        // image already held, at most 3 more can be picked.
        ImageSelectActivity.start(this,
            spanCount - imageAdapter.getCount(),
            object : ImageSelectActivity.ImageSelectListener {
                override fun onSelected(data: List<String>) {
                    imageAdapter.addData(data)
                    // Checked after adding, so a batch that fills the grid to spanCount or more
                    // detaches the header view.
                    if (imageAdapter.getCount() >= spanCount) {
                        addImageView?.let { imagesView?.removeHeaderView(it) }
                    }

                }
            })
    }

    override fun onClick(view: View) {
        if (view == submitView) {
            showDialog(getString(R.string.feedback_submitting))
            // Decoding, compressing and writing files block, so they run off the main thread.
            lifecycleScope.launch(Dispatchers.IO) {
                // Compress each picked image to at most 500 KB before upload
                val imageFiles = imageAdapter.getData().map { uri ->
                    val tempFile =
                        File(PathUtils.getExternalAppCachePath(), "${PathAndGeometryUtils.generateUuid()}.jpg")
                    // Each adapter entry is read as a file path by decodeFile. The compressed
                    // bytes then replace the temp file's content, and that file is what gets
                    // uploaded.
                    ImageUtils.compressByQuality(BitmapFactory.decodeFile(uri), 500 * 1024L)
                        .let {
                            tempFile.writeBytes(it)
                        }
                    tempFile
                }
                // Building and starting the request happens back on the main thread, where the
                // listener callbacks also touch UI.
                withContext(Dispatchers.Main) {
                    com.hjq.http.EasyHttp.post(this@FeedbackActivity)
                        .api(
                            FeedbackApi()
                                .setFeedbackQuestion(questionEdit?.text.toString())
                                .setContactWay(contactEdit?.text.toString()).setFiles(imageFiles)
                        )
                        .request(object : OnHttpListener<HttpData<String>> {
                            // Hides the submitting dialog that was opened before the coroutine
                            // launched.
                            override fun onEnd(call: Call?) {
                                hideDialog()
                            }

                            override fun onFail(e: Exception?) {
                                toast(e?.message)
                            }

                            override fun onSucceed(data: HttpData<String>?) {
                                Timber.i("意见反馈上报成功")
                                toast(R.string.feedback_submit_success)
                                // The one-second delay leaves the success toast visible before the
                                // activity finishes.
                                postDelayed({
                                    finish()
                                }, 1000)
                            }
                        })

                }
            }

        }
    }
}
