/*
 * Shows the current date and time, shifted by month, day, hour and minute offsets, as the
 * read-only text of a label text element. A date format and a time format picked from resource
 * lists combine into totalFormat, which controls the rendered string. Offsets, formats and the
 * update flag round-trip through analysis and save under fixed JSON keys. While updates are on,
 * each nextTimeContent call rebuilds the text. setDateTimeOffset switches updates on and notifies
 * offsetOpenRealTimeListener.
 */
package app.label

import android.content.Context
import com.blankj.utilcode.util.TimeUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.widget.LabelView
import org.json.JSONObject
import java.util.Date

open class DateTimeElement(labelView: LabelView, context: Context) : TextElement(
    labelView, context, TimeUtils.date2String(Date(), context.getString(R.string.label_edit_attribute_date_format_default))!!
) {

    /**
     * 日期偏移量
     */
    var monthOffset = 0
        private set
    /**
     * Offsets can have any sign and are added to the current time in updateTimeText; they change
     * only through setDateTimeOffset or analysis.
     */
    var dayOffset = 0
        private set
    var hourOffset = 0
        private set
    var minuteOffset = 0
        private set

    /**
     * 打开日期实时更新
     */
    var isUpdateTime : Boolean = false
        private set

    /**
     * 打开偏移量实时更新监听
     */
    var offsetOpenRealTimeListener : OffsetListener? = null

    /**
     * 日期格式
     */
    var dateFormatList : List<String>

    /**
     * 当前日期格式
     */
    var currentDateFormat : String
        private set


    /**
     * 时间格式
     */
    var timeFormatList : List<String>

    /**
     * 当前时间格式
     */
    private var currentTimeFormat : String = ""

    /**
     * 总格式
     */
    private var totalFormat : String = ""

    init {
        // Twelve date and four time format choices are read once from string resources; the
        // setters do not check that a format comes from these lists.
        dateFormatList = arrayOf(
            context.getString(R.string.label_edit_attribute_date_format_1),
            context.getString(R.string.label_edit_attribute_date_format_2),
            context.getString(R.string.label_edit_attribute_date_format_3),
            context.getString(R.string.label_edit_attribute_date_format_4),
            context.getString(R.string.label_edit_attribute_date_format_5),
            context.getString(R.string.label_edit_attribute_date_format_6),
            context.getString(R.string.label_edit_attribute_date_format_7),
            context.getString(R.string.label_edit_attribute_date_format_8),
            context.getString(R.string.label_edit_attribute_date_format_9),
            context.getString(R.string.label_edit_attribute_date_format_10),
            context.getString(R.string.label_edit_attribute_date_format_11),
            context.getString(R.string.label_edit_attribute_date_format_12),
        ).asList()

        timeFormatList = arrayOf(
            context.getString(R.string.label_edit_attribute_date_time_format_1),
            context.getString(R.string.label_edit_attribute_date_time_format_2),
            context.getString(R.string.label_edit_attribute_date_time_format_3),
            context.getString(R.string.label_edit_attribute_date_time_format_4),
        ).asList()

        // Construction starts with the default date format and an empty time format, so
        // totalFormat begins as the date format followed by one trailing space.
        currentDateFormat = context.getString(R.string.label_edit_attribute_date_format_default)
        currentTimeFormat = ""
        // 默认类型
        totalFormat = "$currentDateFormat $currentTimeFormat"
        // 不能修改内容
        canChangeContent = false

        // 不能修改大小
        canChangeSize = false
    }

    /**
     * 更新时间文本
     */
    private fun updateTimeText() {

        // A month counts as 30 days, and the Long literals keep each product from overflowing Int;
        // e.g. monthOffset 2 and dayOffset 1 add (60 + 1) × 86,400,000 = 5,270,400,000 ms.
        val monthMillis = monthOffset * 30L * 24 * 60 * 60 * 1000
        val dayMillis = dayOffset * 24L * 60 * 60 * 1000
        val hourMillis = hourOffset * 60L * 60 * 1000
        val minuteMillis = minuteOffset * 60L * 1000
        val time = System.currentTimeMillis() + monthMillis + dayMillis + hourMillis + minuteMillis

        // The shifted time is formatted with totalFormat, and the result replaces the element text
        // through changeContent.
        val timeText = TimeUtils.millis2String(time, this.totalFormat)!!

        changeContent(timeText)
    }

    /**
     * 应用总格式
     */
    private fun applyTotalFormat(totalFormat:String?) {
        // The comparison runs before trimming, so a value that differs from the stored trimmed
        // format only by edge spaces still counts as a change and refreshes the text.
        if (totalFormat != null && totalFormat != this.totalFormat) {
            // 改变时间格式
            this.totalFormat = totalFormat.trim()
            updateTimeText()
        }
    }

    override fun analysis(jsonObject: JSONObject, scaleFactor: Float): LabelElement {

        super.analysis(jsonObject, scaleFactor)
        // Missing offset keys fall back to 0, no offset.
        monthOffset = jsonObject.optInt("month", 0)
        dayOffset = jsonObject.optInt("day", 0)
        hourOffset = jsonObject.optInt("hour", 0)
        minuteOffset = jsonObject.optInt("minute", 0)

        // The key is spelled currentDataFormat both here and in save. Without the key, parsing
        // falls back to date format 5 and time format 2, not the constructor defaults.
        currentDateFormat = jsonObject.optString(
            "currentDataFormat",
            context.getString(R.string.label_edit_attribute_date_format_5)
        )
        currentTimeFormat = jsonObject.optString(
            "currentTimeFormat",
            context.getString(R.string.label_edit_attribute_date_time_format_2)
        )

        // A stored totalFormat is used untrimmed, and the text is not rebuilt here; it changes on
        // the next nextTimeContent call while updates are on.
        totalFormat = jsonObject.optString(
            "totalFormat",
            "$currentDateFormat $currentTimeFormat"
        )

        // 是否当前需要更新时间
        val updateTimeJson = jsonObject.optBoolean("isUpdateTime", false)
        setUpdateTime(updateTimeJson)

        return this

    }

    /**
     * A blank time format is reported as time format 1, the entry that both format setters treat
     * as having no time part.
     */
    fun getCurrentTimeFormat(): String {
        if (currentTimeFormat.isBlank()) {
            return context.getString(R.string.label_edit_attribute_date_time_format_1)
        }
        return currentTimeFormat
    }

    /**
     * Rebuilds the text only while updates are on, and returns whether it did so.
     */
    override fun nextTimeContent() : Boolean {
        if (isUpdateTime) {
            updateTimeText()
            return true
        }
        return false
    }

    override fun save(): JSONObject {
        super.save()

        jsonObject.put("month", monthOffset)
        jsonObject.put("day", dayOffset)
        jsonObject.put("hour", hourOffset)
        jsonObject.put("minute", minuteOffset)
        jsonObject.put("isUpdateTime", isUpdateTime)
        jsonObject.put("currentDataFormat", currentDateFormat)
        jsonObject.put("currentTimeFormat", currentTimeFormat)
        jsonObject.put("totalFormat", totalFormat)

        return jsonObject
    }

    /**
     * 设置日期格式
     */
    fun setCurrentDateFormat(dateFormat: String) {

        currentDateFormat = dateFormat

        var totalFormat : String? = null
        // Time format 1 means no time part, so the total is the date format alone. Any other time
        // format is appended after one space; an empty one leaves a trailing space that
        // applyTotalFormat trims.
        totalFormat = if (currentTimeFormat != context.getString(R.string.label_edit_attribute_date_time_format_1)) {
            // 不为无
            "$currentDateFormat $currentTimeFormat"
        }else {
            currentDateFormat
        }

        applyTotalFormat(totalFormat)
    }

    /**
     * 更新格式
     *
     */
    fun setCurrentTimeFormat(timeFormat: String) {

        currentTimeFormat = timeFormat

        var totalFormat : String?
        totalFormat = if(timeFormat == context.getString(R.string.label_edit_attribute_date_time_format_1)) {
            currentDateFormat
        }else {
            "$currentDateFormat $timeFormat"
        }

        applyTotalFormat(totalFormat)

    }

    // 设置偏移量
    fun setDateTimeOffset(monthOffset: Int, dayOffset: Int, hourOffset: Int, minuteOffset: Int) {
        // Returns early when all four offsets are unchanged, so neither the listener nor the timer
        // is touched.
        if (this.monthOffset == monthOffset && this.dayOffset == dayOffset && this.hourOffset == hourOffset && this.minuteOffset == minuteOffset) {
            return
        }

        this.monthOffset = monthOffset
        this.dayOffset = dayOffset
        this.hourOffset = hourOffset
        this.minuteOffset = minuteOffset
        // Setting offsets does not rebuild the text itself. The listener fires only when this call
        // turns updates from off to on.
        if (!isUpdateTime) {
            setUpdateTime(true)
            offsetOpenRealTimeListener?.onOpen()
        }
    }


    /**
     * Turning updates on starts labelView's timer if it is not running. Turning them off leaves
     * the timer running and only makes nextTimeContent skip the refresh.
     */
    fun setUpdateTime(isUpdateTime: Boolean) {
        this.isUpdateTime = isUpdateTime

        if (isUpdateTime) {
            if (!labelView.isTimerRunning()) {
                labelView.startTimer()
            }
        }
    }




    interface OffsetListener {
        fun onOpen()
    }


}
