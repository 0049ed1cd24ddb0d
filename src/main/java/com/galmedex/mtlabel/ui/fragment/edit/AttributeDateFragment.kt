package com.galmedex.mtlabel.ui.fragment.edit

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.ui.dialog.DateOffsetDialog
import com.galmedex.mtlabel.ui.dialog.ListDialog
import app.label.DateTimeElement
import app.label.LabelElement

class AttributeDateFragment : AttributeTextFragment<DateTimeElement>() {

    private var dateFormatView: TextView? = null
    private var timeFormatView: TextView? = null
    private var liveUpdateSwitch: SwitchCompat? = null
    private var offsetView: TextView? = null

    override fun getLayoutId(): Int = R.layout.edit_attribute_date_fragment

    override fun updateUi() {
        super.updateUi()
        getItem()?.let { item ->
            dateFormatView?.text = item.getCurrentDateFormat()
            timeFormatView?.text = item.getCurrentTimeFormat()
            offsetView?.text = item.getContent()
            liveUpdateSwitch?.isChecked = item.isUpdateTime
            // When the element reports that real-time updating was switched on, the switch is
            // checked to match. The isPressed guard below keeps that from being written back.
            item.offsetOpenRealTimeListener = object : DateTimeElement.OffsetListener {
                override fun onOpen() {
                    liveUpdateSwitch?.isChecked = true
                }
            }
            // Offset text follows the element's content whenever the element changes it.
            item.contentChangeLister = object : LabelElement.ContentChangeListener {
                override fun onContentChanged(content: String?) {
                    offsetView?.text = content
                }
            }
        }
    }

    override fun initViews() {
        super.initViews()
        dateFormatView = findViewById(R.id.tv_attribute_date_date_format)
        timeFormatView = findViewById(R.id.tv_attribute_date_time_format)
        offsetView = findViewById(R.id.tv_attribute_date_time_offset)
        liveUpdateSwitch = findViewById(R.id.sw_attribute_date_live_update)
        liveUpdateSwitch?.setOnCheckedChangeListener { button: CompoundButton, b: Boolean ->
            onLiveUpdateChanged(button, b)
        }
        setOnClickListener(dateFormatView, timeFormatView, offsetView)
    }

    private fun onLiveUpdateChanged(button: CompoundButton, b: Boolean) {
        // Only taps reach the item. Setting isChecked in bindData and in onOpen fires this
        // listener too, and those must not write isUpdateTime back.
        if (!button.isPressed) {
            return
        }
        getItem()?.isUpdateTime = b
    }

    @Throttle
    override fun onClick(view: View) {
        super.onClick(view)
        if (view === dateFormatView) {
            val textElement = getItem()
            var list: List<String> = textElement?.dateFormatList ?: return
            // The formats are shown without their quote characters
            list = list.map { s: String ->
                s.replace("'", "")
            }
            var index = 0
            getItem()?.let { item ->
                item.getDateFormatList()?.let { list1 ->
                    index = list1.indexOf(getItem()?.getCurrentDateFormat())
                }
            }
            ListDialog.ListDialogBuilder(getAttachActivity()!!, list)
                .setTitle(R.string.label_edit_attribute_date_format)
                .setSelection(index)
                .setListener { string: String?, index1: Int? ->
                    if (index1 == null) return@setListener
                    getItem()?.let { item ->
                        item.getDateFormatList()?.let { list2 ->
                            val format = list2[index1]
                            format?.let {
                                getItem()?.setCurrentDateFormat(it)
                                dateFormatView?.text = string.toString()
                            }
                        }
                    }
                }.show()
            return
        }
        if (view === timeFormatView) {
            val list: List<String> = getItem()?.timeFormatList ?: return
            var index = 0
            getItem()?.let { item ->
                item.timeFormatList?.let { list1 ->
                    index = list1.indexOf(getItem()?.getCurrentTimeFormat())
                }
            }
            ListDialog.ListDialogBuilder(getAttachActivity()!!, list)
                .setTitle(R.string.label_edit_attribute_date_time_format)
                .setSelection(index)
                .setListener { string: String?, index1: Int? ->
                    string?.let {
                        // Time formats are shown unchanged, so the picked text is stored as the
                        // format itself.
                        getItem()?.setCurrentTimeFormat(it)
                        timeFormatView?.text = it
                    }
                }.show()
        } else if (view === offsetView) {
            // Each offset starts at 0 when there is no item.
            DateOffsetDialog.DateOffsetPicker(getAttachActivity()!!, getItem()?.monthOffset ?: 0, getItem()?.dayOffset ?: 0, getItem()?.hourOffset ?: 0, getItem()?.minuteOffset ?: 0)
                .setListener { month: Int, day: Int, hour: Int, minute: Int ->
                    getItem()?.setDateTimeOffset(month, day, hour, minute)
                }
                .show()
        }
    }

}
