/*
 * Builds a bottom-anchored dialog for editing a month, day, hour and minute offset. The four
 * constructor values act as counters: each plus or minus button changes one counter by one and
 * rewrites its label, and a radio group switches which of two panels is visible. Confirm dismisses
 * the dialog and hands the current four counters to the callback set through setListener; cancel
 * only dismisses.
 */
package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.galmedex.base.click.setOnThrottleClickListener
import com.galmedex.base.click.ThrottleClickListener
import com.galmedex.base.BaseDialog
import com.galmedex.base.action.AnimStyleConstants
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle

/**
 * 日期偏移
 */
class DateOffsetDialog {


    /**
     * The constructor arguments are the starting counters and are changed in place by the buttons,
     * so confirm reports the edited values, not the originals.
     */
    class DateOffsetPicker(
        context: Context,
        private var month: Int,
        private var day: Int,
        private var hour: Int,
        private var minute: Int
    ) : BaseDialog.Builder<DateOffsetPicker>(context) {

        /**
         * Each lazy view is looked up once, on first use; in init that first use comes after
         * setContentView, which supplies the layout these ids belong to.
         */
        private val confirm by lazy {
            findViewById<TextView>(R.id.edit_date_offset_confirm)
        }
        private val cancel by lazy {
            findViewById<TextView>(R.id.edit_date_offset_cancel)
        }
        private val rg by lazy {
            findViewById<RadioGroup>(R.id.rg_edit_date_offset)
        }
        private val ymd by lazy {
            findViewById<RelativeLayout>(R.id.rl_edit_offset_ymd)
        }
        private val hms by lazy {
            findViewById<RelativeLayout>(R.id.rl_edit_offset_hms)
        }

        private val month_re by lazy {
            findViewById<ImageView>(R.id.iv_edit_offset_month_reduce)
        }
        private val month_in by lazy {
            findViewById<ImageView>(R.id.iv_edit_offset_month_plus)
        }
        private val day_re by lazy {
            findViewById<ImageView>(R.id.iv_edit_offset_day_reduce)
        }
        private val day_in by lazy {
            findViewById<ImageView>(R.id.iv_edit_offset_day_plus)
        }
        private val hour_re by lazy {
            findViewById<ImageView>(R.id.iv_edit_offset_hour_reduce)
        }
        private val hour_in by lazy {
            findViewById<ImageView>(R.id.iv_edit_offset_hour_plus)
        }
        private val minute_re by lazy {
            findViewById<ImageView>(R.id.iv_edit_offset_minute_reduce)
        }
        private val minute_in by lazy {
            findViewById<ImageView>(R.id.iv_edit_offset_minute_plus)
        }

        private val month_tv by lazy {
            findViewById<TextView>(R.id.tv_edit_offset_month)
        }
        private val day_tv by lazy {
            findViewById<TextView>(R.id.tv_edit_offset_day)
        }
        private val hour_tv by lazy {
            findViewById<TextView>(R.id.tv_edit_offset_hour)
        }
        private val minute_tv by lazy {
            findViewById<TextView>(R.id.tv_edit_offset_minute)
        }

        /**
         * Stays null until setListener is called; confirming without a listener just dismisses the
         * dialog.
         */
        private var listener: ((Int, Int, Int, Int) -> Unit)? = null

        init {
            // Must run before any lazy view is read below, since every lookup targets this layout.
            setContentView(R.layout.edit_attribute_date_offset_dialog)
            animStyle = AnimStyleConstants.DEFAULT_STYLE
            gravity = Gravity.BOTTOM

            // Checking one option shows its panel and hides the other; any other checked id leaves
            // both panels as they are.
            rg?.setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.rb_edit_date_offset_ymd -> {
                        ymd?.visibility = View.VISIBLE
                        hms?.visibility = View.GONE
                    }
                    R.id.rb_edit_date_offset_hms -> {
                        ymd?.visibility = View.GONE
                        hms?.visibility = View.VISIBLE
                    }
                }
            }
            // Each button applies one throttled step of one to its counter with no bounds, so a
            // month of 0 goes to -1 on a minus click and counters can grow without limit; the
            // label is rewritten after every step to stay in sync.
            month_re?.let {
                it.setOnThrottleClickListener(object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        month--
                        month_tv?.text = month.toString()
                    }
                })
            }

            month_in?.let {
                it.setOnThrottleClickListener(object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        month++
                        month_tv?.text = month.toString()
                    }
                })
            }

            day_re?.let {
                it.setOnThrottleClickListener(object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        day--
                        day_tv?.text = day.toString()
                    }
                })
            }

            day_in?.let {
                it.setOnThrottleClickListener(object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        day++
                        day_tv?.text = day.toString()
                    }
                })
            }

            hour_re?.let {
                it.setOnThrottleClickListener(object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        hour--
                        hour_tv?.text = hour.toString()
                    }
                })
            }

            hour_in?.let {
                it.setOnThrottleClickListener(object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        hour++
                        hour_tv?.text = hour.toString()
                    }
                })
            }

            minute_re?.let {
                it.setOnThrottleClickListener(object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        minute--
                        minute_tv?.text = minute.toString()
                    }
                })
            }

            minute_in?.let {
                it.setOnThrottleClickListener(object : ThrottleClickListener() {
                    override fun onThrottleClick() {
                        minute++
                        minute_tv?.text = minute.toString()
                    }
                })
            }
            // Routes both buttons to onClick, where the view id picks the action.
            setOnClickListener(cancel, confirm)
            // Shows the starting counters; without this the labels would stay blank until the
            // first button press.
            setTexts()
        }

        private fun setTexts() {
            month_tv?.text = month.toString()
            day_tv?.text = day.toString()
            hour_tv?.text = hour.toString()
            minute_tv?.text = minute.toString()
        }


        /**
         * Cancel only dismisses. Confirm dismisses first and then passes the counters in the order
         * month, day, hour, minute, which the callback's parameters must match.
         */
        @Throttle
        override fun onClick(view: View) {
            when (view.id) {
                R.id.edit_date_offset_cancel -> {
                    dismiss()
                }
                R.id.edit_date_offset_confirm -> {
                    dismiss()
                    listener?.invoke(month, day, hour, minute)
                }
            }
        }


        /**
         * Replaces any earlier callback and returns the builder so calls can be chained.
         */
        fun setListener(listener: (Int, Int, Int, Int) -> Unit): DateOffsetPicker {
            this.listener = listener
            return this
        }
    }
}
