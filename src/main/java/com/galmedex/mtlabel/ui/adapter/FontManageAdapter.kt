/*
 * Binds the font management list, where each row shows a font name, a download button and, while a
 * download runs, a percent label. A full bind picks the row's state from the FontModel flags and
 * from whether the font file exists on disk, and when it does exist the name is drawn in that
 * font. Progress goes through notifyProgressThrottled, which sends a "progress" payload, and
 * onBindViewPayloads then rewrites only the percent text from the item's progress value.
 */
package com.galmedex.mtlabel.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.galmedex.mtlabel.app.AppAdapter
import com.aitsuki.swipe.SwipeLayout
import com.blankj.utilcode.util.FileUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.model.FontModel
import java.io.File

/**
 *    desc   : 字体管理列表适配器
 */
class FontManageAdapter(context: Context) : AppAdapter<FontModel>(context) {

    // 进度刷新节流控制
    private var lastProgressUpdate = System.currentTimeMillis()

    /**
     * Updates that come within 100 ms of the last accepted one are dropped, not queued. For
     * example, with an update accepted at t=0 and calls at 60 ms and 150 ms, only the 150 ms call
     * refreshes the row. The timestamp starts at construction, so a call within 100 ms of creating
     * the adapter is dropped too. The last percent reached may stay unshown until another update
     * or a full bind.
     */
    fun notifyProgressThrottled(position: Int) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastProgressUpdate > 100) { // 100ms节流
            notifyItemChanged(position, "progress")
            lastProgressUpdate = currentTime
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontManageHolder {
        return FontManageHolder()
    }

    inner class FontManageHolder : ViewHolder(R.layout.font_manage_item) {

        private val swipeLayout: SwipeLayout? by lazy { findViewById(R.id.swipe_layout) }
        private val fontNameView: TextView? by lazy { findViewById(R.id.tv_font_name) }
        private val downloadView: ImageView? by lazy { findViewById(R.id.iv_download) }
        private val progressView: TextView? by lazy { findViewById(R.id.tv_progress) }
        private val fontGroup: Group? by lazy { findViewById(R.id.group_font) }
        private val dividerView: View? by lazy { findViewById(R.id.v_divide) }

        override fun onBindView(position: Int) {

            // Hides the separator under the last row only; with 5 items, only position 4 hides it.
            if (position == itemCount - 1) dividerView?.visibility = View.GONE
            else dividerView?.visibility = View.VISIBLE

            val data = getItem(position)
            // Reset before the file check so a recycled holder does not keep the previous row's
            // font when this row has no usable file.
            fontNameView?.typeface = Typeface.DEFAULT
            fontNameView?.text = data.fontName

            downloadView?.isEnabled = !data.isDownloaded
            // The argument follows download state: LEFT or RIGHT when downloaded, 0 (no swiping) otherwise.
            swipeLayout?.setSwipeFlags(if (data.isDownloaded) SwipeLayout.LEFT or SwipeLayout.RIGHT else 0)

            if (data.isDownloading) {
                downloadView?.visibility = View.GONE
                fontGroup?.visibility = View.VISIBLE
                // A full bind always starts at 0%, and later values come only through payload
                // binds, for example progress 42 gives "42%".
                progressView?.text = "0%"
            } else {
                val fontFile = File(TemplateFileManager.getFontFilePath(data.fontName))
                if (fontFile.exists()) {
                    // createFromFile throws on an unreadable font. The catch logs it, passes the
                    // file to FileUtils.delete and puts the row back to its not-downloaded state.
                    try {
                        fontNameView?.typeface = Typeface.createFromFile(fontFile)
                    } catch (e: Exception) {
                        timber.log.Timber.e(e)
                        FileUtils.delete(fontFile)
                        downloadView?.isEnabled = true
                        swipeLayout?.setSwipeFlags(0)
                    }
                } else {
                    downloadView?.isEnabled = true
                }
                downloadView?.visibility = View.VISIBLE
                fontGroup?.visibility = View.GONE
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewPayloads(position: Int, payloads: List<Any>) {
            val data = getItem(position)
            progressView?.text = "${data.progress}%"
        }
    }
}
