/*
 * Shows a bottom-aligned, non-cancelable text-entry sheet that reports its text live to a lambda.
 * Every text change sends the whole current text to the listener, and so does the Done key. The
 * confirm button only dismisses the sheet. On dismissal the keyboard is hidden and the listener is
 * dropped, so no callbacks arrive after that. The builder handles its own click, dismiss, editor,
 * text-change and keyboard-height events, and it wires them all up in its init.
 */
package com.galmedex.mtlabel.ui.dialog

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.galmedex.base.BaseDialog
import com.galmedex.base.action.AnimStyleConstants
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.base.helper.KeyboardHelper

class InputTextDialog {

    class InputTextBuilder(activity: Activity) : BaseDialog.Builder<InputTextBuilder>(activity), BaseDialog.ClickListener,
        BaseDialog.DismissListener, TextView.OnEditorActionListener, TextWatcher, KeyboardHelper.OnKeyboardHeightListener {

        private val inputView by lazy {
            findViewById<EditText>(R.id.et_content)
        }

        private val confirmView by lazy {
            findViewById<TextView>(R.id.tv_confirm)
        }

        /**
         * This callback gets the whole field text, not the edited range. It is null before
         * setInputListener is called and again after dismissal.
         */
        private var listener: ((String) -> Unit)? = null

        init {
            setContentView(R.layout.dialog_input_text)
            setAnimStyle(AnimStyleConstants.DEFAULT_STYLE)
            setGravity(Gravity.BOTTOM)
            setCancelable(false)

            inputView?.setOnEditorActionListener(this)
            // The text watcher is added here, so text set later through setInputText also reaches
            // the listener if one is set by then.
            inputView?.addTextChangedListener(this)

            setClickListener(this)
            // Registering confirmView is what lets onClick below receive its taps.
            setOnClickListener(confirmView)
            setDismissListener(this)

            setKeyboardAnchor(confirmView)
            KeyboardHelper.attach(activity).addListener(this)
        }

        fun setInputText(sequence: CharSequence?): InputTextBuilder {
            inputView?.setText(sequence)
            inputView?.text?.let {
                val length = it.length
                inputView?.requestFocus()
                if (length > 0) {
                    inputView?.setSelection(length)
                }
            }
            return this
        }

        fun setInputListener(listener: (String) -> Unit): InputTextBuilder {
            this.listener = listener
            return this
        }

        override fun onShow(dialog: BaseDialog?) {
            // 自动弹出软键盘
            postDelayed({ showKeyboard(inputView) }, 200)
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            // Only the full sequence is sent; start, before and count are ignored.
            listener?.invoke(sequence.toString())
        }

        override fun afterTextChanged(editable: Editable?) {}
        override fun onDismiss(dialog: BaseDialog?) {
            hideKeyboard(inputView)
            // Clearing the listener keeps the lambda, and anything it captures, from being called
            // once the sheet is gone.
            listener = null
        }

        override fun onCancel() {
            // A cancel request simply dismisses the sheet, which then goes through onDismiss as
            // usual.
            dismiss()
        }

        @Throttle
        override fun onClick(v: View) {
            // The check compares the view by identity with the lazily found confirm view. Taps on
            // any other view are ignored.
            if (v == confirmView) {
                dismiss()
            }
        }

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done sends the current text again without dismissing, with an empty string
                    // if the field is null. Returning true consumes the action.
                    listener?.invoke(inputView?.text?.toString() ?: "")
                    return true
                }
                else -> {}
            }
            return false
        }

        override fun onKeyboardHeightChanged(height: Int) {}

    }
}
