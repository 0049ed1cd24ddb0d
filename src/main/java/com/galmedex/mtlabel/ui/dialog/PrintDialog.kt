/*
 * Shows a modal print-progress dialog whose look is driven by a single Status value. Callers give
 * it totals, copies and progress numbers, and move it between states with setStatus. Each state
 * swaps layouts, title text, button text and the progress tint. The pause/continue and cancel
 * buttons go through onClick back into setStatus, and resuming from a paused or failed state also
 * notifies the registered PrintDialogListener. setTotal should be called before setProgress so
 * that the bar maximum and the "progress/total" text agree.
 */
package com.galmedex.mtlabel.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.galmedex.base.BaseDialog
import com.galmedex.base.action.AnimAction
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle

/**
 *    desc   : 打印对话框
 */
class PrintDialog(context: Context) : BaseDialog(context, R.style.BaseDialogTheme) {

    // 打印进度控件
    private val progressBar: ProgressBar? by lazy { findViewById(R.id.pb_progress) }
    // 停止继续按钮
    private val pauseButton: TextView? by lazy { findViewById(R.id.tv_pause_or_continue) }
    // 单按钮底栏，点击关闭对话框
    private val singleBottomLayout: LinearLayout? by lazy { findViewById(R.id.ll_bottom_single) }
    // 双按钮底栏
    private val doubleBottomLayout: LinearLayout? by lazy { findViewById(R.id.ll_bottom_double) }

    // 打印标题
    private val titleView: TextView? by lazy { findViewById(R.id.tv_print_title) }
    // 总进度信息
    private val totalMsgView: TextView? by lazy { findViewById(R.id.tv_print_msg_total) }
    // 当前份数信息
    private val currentMsgView: TextView? by lazy { findViewById(R.id.tv_print_msg_current) }
    // 打印机状态信息
    private val printerStatusMsgView: TextView? by lazy { findViewById(R.id.tv_printer_status_msg) }

    /**
     * Shown while printing; on FINISH it is made invisible rather than gone, so it still takes up
     * its space while the end layout appears.
     */
    private val printMainLayout: LinearLayout? by lazy { findViewById(R.id.ll_print_main) }
    private val printEndLayout: LinearLayout? by lazy { findViewById(R.id.ll_print_end) }

    // 当前状态
    private var status: Status = Status.ING

    enum class Status {
        /** 正在打印 */
        ING,
        /** 打印暂停 */
        PAUSE,
        /** 打印失败*/
        FAIL,
        /** 打印取消 */
        CANCEL,
        /** 打印机连接断开 */
        DISCONNECTED,
        /** 打印完成 */
        FINISH,
    }

    /**
     * Number of labels in the job; it sets the progress bar maximum and is the denominator of the
     * progress text.
     */
    private var total: Int = 1

    /**
     * Copies per label; it is only shown in the dialog when above 1.
     */
    private var copies: Int = 1

    private var listener: PrintDialogListener? = null

    /**
     * Back presses and outside touches cannot close the dialog, so within this class it closes
     * only through the single bottom bar or the timed dismiss on FINISH.
     */
    init {
        setContentView(R.layout.print_dialog)
        setGravity(Gravity.CENTER)
        setWidthRatio(0.7F)
        setAnimStyle(AnimAction.ANIM_SCALE)
        setCancelable(false)
        setOnClickListener(R.id.tv_cancel, R.id.tv_pause_or_continue, R.id.ll_bottom_single)
        setCanceledOnTouchOutside(false)
    }

    @Throttle
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ll_bottom_single -> {
                dismiss()
            }
            R.id.tv_cancel -> {
                // 点击取消
                setStatus(Status.CANCEL)
            }
            R.id.tv_pause_or_continue -> {
                // Continue works from both PAUSE and FAIL. The state returns to ING before the
                // listener is told, so a listener reading getStatus sees ING. From CANCEL,
                // DISCONNECTED or FINISH this button does nothing.
                if (status == Status.PAUSE || status == Status.FAIL) {
                    setStatus(Status.ING)
                    listener?.onResume(this@PrintDialog)
                } else if (status == Status.ING) {
                    setStatus(Status.PAUSE)
                }
            }
            else -> {}
        }
    }

    fun getCopies(): Int {
        return this.copies
    }

    fun getTotal(): Int {
        return this.total
    }

    /**
     * Also sets the bar maximum; for example, total 20 followed by setProgress(5) fills a quarter
     * of the bar and shows 5/20.
     */
    fun setTotal(total: Int) {
        this.total = total
        this.progressBar?.max = total
    }

    fun setCopies(copies: Int) {
        this.copies = copies
        // A copies value of 1, 0 or a negative number hides the line entirely.
        if (copies > 1) {
            currentMsgView?.isVisible = true
            currentMsgView?.text = getString(R.string.print_dialog_print_copies_of_each, copies)
        } else {
            currentMsgView?.isGone = true
        }
    }

    @SuppressLint("SetTextI18n")
    fun setProgress(progress: Int): PrintDialog {
        totalMsgView?.text = "$progress/$total"
        progressBar?.progress = progress
        return this
    }

    /**
     * PAUSE and FAIL only change texts and tint and leave layout visibility as ING set it, so they
     * assume the dialog was in ING before. The initial ING value of status is not applied to the
     * views until this method is called.
     */
    fun setStatus(status: Status) {
        this.status = status
        when(this.status) {
            // ING is the only branch that restores the main layout and the button pair, so it also
            // resets the dialog after CANCEL or DISCONNECTED switched to the single bar.
            Status.ING -> {
                printMainLayout?.isVisible = true
                printEndLayout?.isGone = true
                printerStatusMsgView?.isGone = true
                singleBottomLayout?.isGone = true
                doubleBottomLayout?.isVisible = true

                titleView?.text = getString(R.string.print_dialog_printing)
                pauseButton?.text = getString(R.string.print_dialog_pause)
                progressBar?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary))
            }
            Status.PAUSE -> {
                titleView?.text = getString(R.string.print_dialog_title_pause)
                pauseButton?.text = getString(R.string.print_dialog_continue)
                progressBar?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray_b7))
            }
            Status.FAIL -> {
                printerStatusMsgView?.isVisible = true
                titleView?.text = getString(R.string.print_dialog_print_fail)
                printerStatusMsgView?.text = getString(R.string.print_dialog_print_next)
                pauseButton?.text = getString(R.string.print_dialog_continue)
                progressBar?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray_b7))
            }
            // CANCEL and DISCONNECTED replace the button pair with the single bar, whose click
            // dismisses the dialog.
            Status.CANCEL -> {
                titleView?.text = getString(R.string.print_dialog_printing_cancelled)
                doubleBottomLayout?.isGone = true
                singleBottomLayout?.isVisible = true
                printerStatusMsgView?.isGone = true
                progressBar?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray_b7))
            }
            Status.DISCONNECTED -> {
                printerStatusMsgView?.isVisible = true
                titleView?.text = getString(R.string.print_dialog_disconnected)
                printerStatusMsgView?.text = getString(R.string.print_dialog_pls_connect_again)
                doubleBottomLayout?.isGone = true
                singleBottomLayout?.isVisible = true
                progressBar?.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray_b7))
            }
            Status.FINISH -> {
                printMainLayout?.isInvisible = true
                printEndLayout?.isVisible = true
                // Closes the dialog 1.5 seconds after the end layout is shown.
                postDelayed({ dismiss() }, 1500L)
            }
        }
    }

    fun getStatus(): Status {
        return this.status
    }

    /**
     * Returns the dialog so this call can be chained with setProgress.
     */
    fun setListener(listener: PrintDialogListener?): PrintDialog {
        this.listener = listener
        return this
    }

    interface PrintDialogListener {

        fun onRetry(dialog: PrintDialog?)

        /**
         * Has an empty default body, so implementers only have to provide onRetry.
         */
        fun onResume(dialog: PrintDialog?) {
        }
    }

}
