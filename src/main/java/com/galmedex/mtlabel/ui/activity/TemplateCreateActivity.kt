/*
 * Lets the user set a label's name, size in millimetres and print angle, then opens the label
 * editor with those values. Width and height are capped at 210 and 250 mm twice: when a field
 * loses focus, and again when the editor is launched. Values below 10 mm stop the launch with a
 * toast. When the editor reports a saved template, its file path becomes this activity's result
 * and the screen closes. The companion start opens the screen for a result and passes that path to
 * the caller's listener only on RESULT_OK.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.base.BaseActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.AppLog
import com.galmedex.mtlabel.aop.Throttle

class TemplateCreateActivity : AppActivity(), View.OnFocusChangeListener {

    private val labelNameEdit by lazy { findViewById<EditText?>(R.id.et_label_name) }
    private val labelWidthEdit by lazy { findViewById<EditText?>(R.id.et_label_width) }
    private val labelHeightEdit by lazy { findViewById<EditText?>(R.id.et_label_height) }
    private val printDirectionGroup by lazy { findViewById<RadioGroup?>(R.id.rg_print_direction) }
    private val createLabelView by lazy { findViewById<TextView?>(R.id.tv_create_label) }

    /**
     * Set only by the radio group listener, so it stays 0 if the user never changes the selection.
     */
    private var printAngle: Int = 0

    /**
     * 标签宽度（毫米）
     */
    private var widthMm: Int = 40

    /**
     * 标签高度（毫米）
     */
    private var heightMm: Int = 30

    private val maxWidthMm = 210

    private val maxHeightMm = 250


    override fun getLayoutId(): Int {
        return R.layout.template_create_activity
    }

    override fun initView() {
        // 设置默认宽高的提示文本
        labelWidthEdit?.hint = "${widthMm}mm"
        labelHeightEdit?.hint = "${heightMm}mm"
    }

    override fun initListeners() {
        labelWidthEdit?.onFocusChangeListener = this
        labelHeightEdit?.onFocusChangeListener = this

        printDirectionGroup?.setOnCheckedChangeListener { _, checkedId ->
            printAngle = when (checkedId) {
                R.id.rb_print_angle90 -> 90
                R.id.rb_print_angle180 -> 180
                R.id.rb_print_angle270 -> 270
                else -> 0
            }
        }

        setOnClickListener(createLabelView)
    }

    /**
     * Only clamps values over the maximum: for example, a width of 300 becomes 210 when the field
     * is left. Empty or non-numeric text is left as it is and handled at launch.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // 焦点丢失时校验
        if (!hasFocus) {
            if (view == labelWidthEdit) {
                val widthStr = labelWidthEdit?.text.toString()
                if (widthStr.isEmpty()) return
                val width = widthStr.toIntOrNull() ?: return
                if (width > maxWidthMm) {
                    labelWidthEdit?.setText(maxWidthMm.toString())
                }
            } else if (view == labelHeightEdit) {
                val heightStr = labelHeightEdit?.text.toString()
                if (heightStr.isEmpty()) return
                val height = heightStr.toIntOrNull() ?: return
                if (height > maxHeightMm) {
                    labelHeightEdit?.setText(maxHeightMm.toString())
                }
            }
        }
    }

    @Throttle
    private fun startLabelEditActivity() {
        var labelName = labelNameEdit?.text.toString()
        if (labelName.isEmpty()) {
            labelName = getString(R.string.template_create_label_name_hint)
        }

        // An empty or non-numeric field keeps the current widthMm. It starts at 40 and keeps the
        // last parsed value, so a retry after clearing the field reuses the earlier number.
        val widthStr = labelWidthEdit?.text.toString()
        if (widthStr.isNotEmpty()) {
            widthMm = widthStr.toIntOrNull() ?: widthMm
        }

        val heightStr = labelHeightEdit?.text.toString()
        if (heightStr.isNotEmpty()) {
            heightMm = heightStr.toIntOrNull() ?: heightMm
        }

        // Checked before capping, so zero or negative entries also reach this toast. For example,
        // a height of 5 stops here, while a width of 300 passes and is sent as 210.
        if (widthMm < 10 || heightMm < 10) {
            toast(R.string.template_create_width_or_height_small)
            return
        }

        LabelEditActivity.start(this, labelName, widthMm.coerceAtMost(maxWidthMm), heightMm.coerceAtMost(maxHeightMm), printAngle, object : LabelEditActivity.OnTemplateChangedListener {
            // isDeleted is ignored, and the screen finishes even with a null path. In that case no
            // result is set and the caller's listener is not invoked.
            override fun onTemplateSucceed(filePath: String?, isDeleted: Boolean) {
                filePath?.let {
                    val intent = Intent()
                    intent.putExtra("filePath", it)
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }
        })
    }

    override fun onBackPressed() {
        finishAfterTransition()
        overridePendingTransition(-1, R.anim.slide_out_down)
    }

    override fun onClick(view: View) {
        if (view == createLabelView) {
            startLabelEditActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the slide-up enter animation before super.onCreate; onBackPressed pairs it with a
        // slide-down exit.
        overridePendingTransition(R.anim.slide_in_up, R.anim.anim_page_stay)
        super.onCreate(savedInstanceState)
    }

    companion object {
        @AppLog
        fun start(activity: BaseActivity, listener: LabelEditActivity.OnTemplateChangedListener?) {
            val intent = Intent(activity, TemplateCreateActivity::class.java)
            activity.startActivityForResult(intent, object : BaseActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    // Forwards only when a listener was given and an Intent came back. The
                    // "filePath" key must match the one set in startLabelEditActivity.
                    if (listener != null && data != null) {
                        if (resultCode == Activity.RESULT_OK) {
                            listener.onTemplateSucceed(data.getStringExtra("filePath"))
                        }
                    }
                }
            })
        }
    }

}
