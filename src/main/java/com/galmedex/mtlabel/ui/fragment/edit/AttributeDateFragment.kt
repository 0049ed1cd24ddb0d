/*
 * Edits the date and time settings of a DateTimeElement, building on the shared text controls of
 * AttributeTextFragment. initViews binds the four views and their handlers. updateUi copies the
 * element's formats, offset text and live-update flag into those views, and registers listeners so
 * later element changes flow back into them. Taps open list or offset dialogs, and their results
 * are written to the element and shown in the matching view.
 */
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

    /**
     * These views stay null until initViews finds them, so every use goes through a safe call.
     */
    private var dateFormatView: TextView? = null
    private var timeFormatView: TextView? = null
    private var liveUpdateSwitch: SwitchCompat? = null
    private var offsetView: TextView? = null

    override fun getLayoutId(): Int = R.layout.edit_attribute_date_fragment

    /**
     * This runs after the parent has filled the shared text controls. Each call assigns fresh
     * listener objects to the element, replacing any set earlier.
     */
    override fun updateUi() {
        super.updateUi()
        item?.let { item ->
            dateFormatView?.text = item.currentDateFormat
            timeFormatView?.text = item.getCurrentTimeFormat()
            offsetView?.text = item.content
            liveUpdateSwitch?.isChecked = item.isUpdateTime
            // When the element reports that real-time mode was opened, the switch is turned on. No
            // press is involved, so onLiveUpdateChanged ignores this change.
            item.offsetOpenRealTimeListener = object : DateTimeElement.OffsetListener {
                override fun onOpen() {
                    liveUpdateSwitch?.isChecked = true
                }
            }
            // The offset view shows the element's content, so each reported content change is
            // mirrored there.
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
        liveUpdateSwitch?.setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
            onLiveUpdateChanged(button, isChecked)
        }
        setOnClickListener(dateFormatView, timeFormatView, offsetView)
    }

    private fun onLiveUpdateChanged(button: CompoundButton, isChecked: Boolean) {
        // Only a change made while the switch is pressed reaches the element. The isChecked
        // assignments in updateUi and onOpen do not press it, so they do not write the value back.
        if (!button.isPressed) {
            return
        }
        item?.setUpdateTime(isChecked)
    }

    @Throttle
    override fun onClick(view: View) {
        super.onClick(view)
        if (view === dateFormatView) {
            // Leaves without showing a dialog when there is no element or no format list.
            var list: List<String> = item?.dateFormatList ?: return
            // The formats are shown without their quote characters
            list = list.map { s: String ->
                s.replace("'", "")
            }
            // indexOf gives -1 when the current format is not in the list, and that value goes to
            // setSelection unchanged. The value 0 is kept only when the element or its list is
            // null.
            var index = 0
            item?.let { item ->
                item.dateFormatList?.let { formats ->
                    index = formats.indexOf(item?.currentDateFormat)
                }
            }
            ListDialog.ListDialogBuilder(getAttachActivity()!!, list)
                .setTitle(R.string.label_edit_attribute_date_format)
                .setSelection(index)
                .setListener { text: String?, position: Int? ->
                    if (position == null) return@setListener
                    item?.let { item ->
                        item.dateFormatList?.let { formats ->
                            val format = formats[position]
                            format?.let {
                                item?.setCurrentDateFormat(it)
                                dateFormatView?.text = text.toString()
                            }
                        }
                    }
                }.show()
            return
        }
        if (view === timeFormatView) {
            // The time list is shown as it is, so the chosen text itself is the format passed to
            // setCurrentTimeFormat.
            val list: List<String> = item?.timeFormatList ?: return
            var index = 0
            item?.let { item ->
                item.timeFormatList?.let { formats ->
                    index = formats.indexOf(item?.getCurrentTimeFormat())
                }
            }
            ListDialog.ListDialogBuilder(getAttachActivity()!!, list)
                .setTitle(R.string.label_edit_attribute_date_time_format)
                .setSelection(index)
                .setListener { text: String?, position: Int? ->
                    text?.let {
                        item?.setCurrentTimeFormat(it)
                        timeFormatView?.text = it
                    }
                }.show()
        } else if (view === offsetView) {
            // With no element, the picker starts from zero for all four offsets. The four picked
            // values are written to the element together.
            DateOffsetDialog.DateOffsetPicker(getAttachActivity()!!, item?.monthOffset ?: 0, item?.dayOffset ?: 0, item?.hourOffset ?: 0, item?.minuteOffset ?: 0)
                .setListener { month: Int, day: Int, hour: Int, minute: Int ->
                    item?.setDateTimeOffset(month, day, hour, minute)
                }
                .show()
        }
    }

}
