/*
 * Shows the label editor's layout menu and applies moves and alignments directly to the elements
 * in selectedItems. Only select-all and the two alignment actions without element calls are passed
 * to the listener. Both selectedItems and listener are public and set from outside after
 * construction, and while either is null its actions do nothing. The four arrow icons each get
 * their own throttle click listener, while select-all and the eight alignment entries share
 * onClick, which switches on the view id.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.view.View
import android.widget.ImageView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import app.label.LabelElement
import com.galmedex.mtlabel.app.BaseFormFragment
import com.galmedex.base.click.setOnThrottleClickListener
import com.galmedex.base.click.ThrottleClickListener

class MenuLayoutFragment : BaseFormFragment<LabelEditActivity>() {

    /**
     * This list is read on every tap, not copied, so its owner must replace it whenever the
     * selection changes. A null or empty list skips every per-element action.
     */
    var selectedItems: List<LabelElement>? = null

    /**
     * Receives the three actions this fragment does not apply to selectedItems itself.
     */
    var listener: LayoutListener? = null

    private val topIconView: ImageView? get() = findViewById<ImageView>(R.id.iv_edit_operation_top)
    private val rightIconView: ImageView? get() = findViewById<ImageView>(R.id.iv_edit_operation_right)
    private val leftIconView: ImageView? get() = findViewById<ImageView>(R.id.iv_edit_operation_left)
    private val bottomIconView: ImageView? get() = findViewById<ImageView>(R.id.iv_edit_operation_bottom)

    override fun getLayoutId(): Int = R.layout.edit_menu_layout_fragment

    override fun initViews() {
    }

    override fun initListener() {
        // Each arrow calls one element method: top calls lessTop, bottom calls addTop, left calls
        // lessLeft and right calls addLeft. Vertical moves therefore use the top pair and
        // horizontal moves use the left pair, with each element changed in list order.
        topIconView?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    selectedItems?.forEach { item -> item.lessTop() }
                }
            })
        }
        rightIconView?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    selectedItems?.forEach { item -> item.addLeft() }
                }
            })
        }
        leftIconView?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    selectedItems?.forEach { item -> item.lessLeft() }
                }
            })
        }
        bottomIconView?.let {
            it.setOnThrottleClickListener(object : ThrottleClickListener() {
                override fun onThrottleClick() {
                    selectedItems?.forEach { item -> item.addTop() }
                }
            })
        }

        // These nine views share onClick, unlike the arrow icons above, which have their own
        // listeners.
        setOnClickListener(
            R.id.tv_edit_operation_select_all,
            R.id.rl_edit_operation_align_left,
            R.id.rl_edit_operation_center_horizontal,
            R.id.rl_edit_operation_align_right,
            R.id.rl_edit_operation_align_top,
            R.id.rl_edit_operation_center_vertical,
            R.id.rl_edit_operation_align_bottom,
            R.id.rl_edit_operation_align_horizontal,
            R.id.rl_edit_operation_align_vertical
        )
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_edit_operation_select_all -> {
                listener?.onSelectAll()
            }
            R.id.rl_edit_operation_align_left -> {
                // Each of the six single-element alignments is called on every selected item in
                // turn, and none of the other items are passed along.
                selectedItems?.forEach { it.alignLeft() }
            }
            R.id.rl_edit_operation_center_horizontal -> {
                selectedItems?.forEach { it.horizontalCenter() }
            }
            R.id.rl_edit_operation_align_right -> {
                selectedItems?.forEach { it.alignRight() }
            }
            R.id.rl_edit_operation_align_top -> {
                selectedItems?.forEach { it.alignTop() }
            }
            R.id.rl_edit_operation_center_vertical -> {
                selectedItems?.forEach { it.verticalCenter() }
            }
            R.id.rl_edit_operation_align_bottom -> {
                selectedItems?.forEach { it.alignBottom() }
            }
            // Unlike the six cases above, these two go to the listener and pass no elements.
            R.id.rl_edit_operation_align_horizontal -> {
                listener?.onAlignHorizontal()
            }
            R.id.rl_edit_operation_align_vertical -> {
                listener?.onAlignVertical()
            }
        }
    }

    /**
     * 布局操作监听器
     */
    interface LayoutListener {
        /**
         * 全选
         */
        fun onSelectAll()

        /**
         * 水平对齐
         */
        fun onAlignHorizontal()

        /**
         * 垂直对齐
         */
        fun onAlignVertical()
    }
}
