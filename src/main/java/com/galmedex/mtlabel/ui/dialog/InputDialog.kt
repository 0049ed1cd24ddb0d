/*
 * Builds a confirm/cancel dialog with one regex-filtered text field on top of the shared
 * common-dialog builder. The builder inflates the input layout when it is created, and the chained
 * setters fill in text, hint, regex and input type. Both buttons and the keyboard's Done action go
 * through a single click handler. Confirm calls autoDismiss and then passes the field's current
 * text to the InputListener. Cancel calls autoDismiss and then onCancel, which does nothing by
 * default. The soft keyboard is requested 500 ms after the dialog shows.
 */
package com.galmedex.mtlabel.ui.dialog

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.annotation.StringRes
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.widget.view.RegexEditText
import org.json.JSONException

class InputDialog {

    /**
     *     desc   : 带输入框的对话框
     */
    class InputBuilder(context: Context) : CommonDialog.Builder<InputBuilder>(context), BaseDialog.ClickListener, TextView.OnEditorActionListener {
        /** 输入框对象  */
        private val inputView: RegexEditText? by lazy { findViewById(R.id.tv_input_message) }

        private var listener: InputListener? = null

        init {
            // 设置布局
            setCustomLayout(R.layout.input_dialog)
            // With this registration, the Done key on the soft keyboard reaches onEditorAction,
            // which forwards it to the confirm button.
            inputView?.setOnEditorActionListener(this)
            // The builder is its own click listener, and onClick tells cancel from confirm by view
            // id.
            setClickListener(this)
        }

        /**
         * 设置提示对象
         */
        fun setMessage(@StringRes id: Int): InputBuilder {
            return setMessage(getString(id))
        }

        fun setMessage(text: CharSequence?): InputBuilder {
            inputView?.setText(text)
            // After the text is set, the field takes focus and the cursor moves to the end, so
            // "abc" leaves the cursor at 3. Empty text only takes focus, because the selection
            // step is skipped when the length is 0.
            inputView?.text?.let {
                val length = it.length
                inputView?.requestFocus()
                if (length > 0) {
                    inputView?.setSelection(length)
                }
            }
            return this
        }

        /**
         * 设置提示文本
         */
        fun setHint(@StringRes id: Int): InputBuilder {
            return setHint(getString(id))
        }

        fun setHint(text: CharSequence?): InputBuilder {
            inputView?.hint = text
            return this
        }

        /**
         * 设置输入正则
         */
        fun setRegex(regex: String?): InputBuilder {
            inputView?.setRegex(regex)
            return this
        }

        fun setInputType(type: Int): InputBuilder {
            inputView?.inputType = type
            return this
        }

        fun setListener(listener: InputListener?): InputBuilder {
            this.listener = listener
            return this
        }

        override fun onShow(dialog: BaseDialog?) {
            // 自动弹出软键盘
            postDelayed({ showKeyboard(inputView) }, 500)
        }

        @Throttle
        override fun onClick(view: View) {
            when (view.id) {
                R.id.tv_ui_cancel->{
                    autoDismiss()
                    listener?.onCancel(dialog)
                }
                R.id.tv_ui_confirm->{
                    autoDismiss()
                    // If the field or its text is null, an empty string is sent instead, so
                    // onConfirm always gets a non-null String.
                    listener?.onConfirm(dialog, inputView?.text?.toString() ?: "")
                }
            }
        }

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done goes down the confirm path by calling onClick with the confirm view
                    // found in the layout. Returning true consumes the action, and any other
                    // action returns false so the editor handles it as usual.
                    findViewById<View>(R.id.tv_ui_confirm)?.let { onClick(it) }
                    return true
                }
                else -> {}
            }
            return false
        }
    }

    /**
     * 输入结果监听监听
     */
    interface InputListener {
        /**
         * 输入条目
         *
         * @param dialog          对话框
         * @param text            输入的文本
         */
        @Throws(JSONException::class)
        fun onConfirm(dialog: BaseDialog?, text: String)

        /**
         * 取消框
         *
         * @param dialog          对话框
         */
        fun onCancel(dialog: BaseDialog?) {}
    }
}
