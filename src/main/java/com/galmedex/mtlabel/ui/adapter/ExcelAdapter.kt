/*
 * Lists files as swipeable rows with a PDF or spreadsheet icon and supports a selection mode in
 * which each row shows a checkbox and swiping is off. setSelectionMode switches the mode and
 * rebinds every row. refreshChecked rebinds one row with a "checked" payload, so only its checkbox
 * updates through onBindViewPayloads. The checked state lives in each ExcelModel, not in the
 * views.
 */
package com.galmedex.mtlabel.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.galmedex.mtlabel.app.AppAdapter
import com.aitsuki.swipe.SwipeLayout
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.model.ExcelModel
import com.bumptech.glide.Glide

class ExcelAdapter(context: Context) : AppAdapter<ExcelModel>(context) {

    /**
     * Readable from outside, but changed only through setSelectionMode, which also rebinds the
     * rows.
     */
    var isSelectionMode: Boolean = false
        private set

    fun refreshChecked(position: Int) {
        notifyItemChanged(position, "checked")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExcelViewHolder {
        return ExcelViewHolder()
    }

    fun setSelectionMode(enable: Boolean) {
        isSelectionMode = enable
        // Entering selection mode starts with nothing checked. Leaving it keeps each model's
        // isChecked value and only hides the checkboxes.
        if (enable) {
            getData().forEach { model ->
                model.isChecked = false
            }
        }
        notifyDataSetChanged()
    }

    inner class ExcelViewHolder : ViewHolder(R.layout.excel_manager_item) {

        private val swipeLayout: SwipeLayout? by lazy { findViewById(R.id.swipe_layout) }

        private val nameView: TextView? by lazy { findViewById(R.id.tv_excel_name) }

        private val modifiedTimeView: TextView? by lazy { findViewById(R.id.tv_excel_modified_time) }

        private val checkBox: AppCompatCheckBox? by lazy { findViewById(R.id.cb_selector) }

        private val iconView: ImageView? by lazy { findViewById(R.id.iv_icon) }

        override fun onBindView(position: Int) {
            val model = getItem(position)
            LogUtils.dTag("ExcelAdapter===", "filePath = ${model.filePath}" + " , getExcelStoragePath = ${TemplateFileManager.getXlsDir()}")
            nameView?.text = model.name
            modifiedTimeView?.text = model.lastModified
            // The full bind shows the model's checked state, as the payload bind does.
            checkBox?.isChecked = model.isChecked

            iconView?.let {
                Glide.with(context)
                    .load(if (model.isPDF) R.drawable.pdf_file_ic else R.drawable.excel_file_ic)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .into(it)
            }
            // In selection mode swiping is disabled (flags 0) and any open swipe menu is closed,
            // so a row opened before the switch cannot stay open beside its checkbox.
            checkBox?.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
            swipeLayout?.apply {
                if (isSelectionMode) {
                    setSwipeFlags(0)
                    closeActiveMenu(true)
                } else {
                    setSwipeFlags(SwipeLayout.LEFT or SwipeLayout.RIGHT)
                }
            }

        }

        /**
         * A lighter rebind for payloads such as the "checked" one from refreshChecked: only the
         * checkbox changes, and the name, time, icon and swipe state stay as they were.
         */
        override fun onBindViewPayloads(position: Int, payloads: List<Any>) {
            val model = getItem(position)
            checkBox?.isChecked = model.isChecked
        }

    }

}
