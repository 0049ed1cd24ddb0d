/*
 * Shows the label editor's insert menu and turns a tap on one of its eleven entries into a numeric
 * index for the listener given to create. initListener routes all eleven views to onClick, which
 * maps each view id to its index and then calls the listener. Any other id ends the call with no
 * callback.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.view.View
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.app.BaseFormFragment

class MenuInsertFragment : BaseFormFragment<LabelEditActivity>() {

    companion object {
        /**
         * This is the only place listener is set, so an instance made through the plain
         * constructor keeps a null listener and its taps reach no one.
         */
        fun create(listener: InsertMenuListener): MenuInsertFragment {
            return MenuInsertFragment().apply { this.listener = listener }
        }
    }

    private var listener: InsertMenuListener? = null

    override fun getLayoutId(): Int = R.layout.edit_menu_insert_fragment

    override fun initViews() {
    }

    override fun initListener() {
        setOnClickListener(
            R.id.tv_edit_text,
            R.id.tv_edit_barcode,
            R.id.tv_edit_qr_code,
            R.id.tv_edit_image,
            R.id.tv_edit_logo,
            R.id.tv_edit_line,
            R.id.tv_edit_shape,
            R.id.tv_edit_table,
            R.id.tv_edit_date_time,
            R.id.tv_edit_scan,
            R.id.tv_edit_goods_scan
        )
    }


    @Throttle
    override fun onClick(view: View) {
        // The index order must match the list documented on onInsertItemSelected; for example, the
        // date-time entry yields 8 and goods scan yields 10.
        val itemIndex = when (view.id) {
            R.id.tv_edit_text -> 0
            R.id.tv_edit_barcode -> 1
            R.id.tv_edit_qr_code -> 2
            R.id.tv_edit_image -> 3
            R.id.tv_edit_logo -> 4
            R.id.tv_edit_line -> 5
            R.id.tv_edit_shape -> 6
            R.id.tv_edit_table -> 7
            R.id.tv_edit_date_time -> 8
            R.id.tv_edit_scan -> 9
            R.id.tv_edit_goods_scan -> 10
            else -> return
        }
        listener?.onInsertItemSelected(itemIndex)
    }

    /**
     * 插入菜单点击回调
     */
    interface InsertMenuListener {
        /**
         * 插入项被选中
         * @param itemIndex 菜单项索引：0-文字, 1-条码, 2-二维码, 3-图片, 4-Logo, 5-线条, 6-形状, 7-表格, 8-日期时间, 9-扫描, 10-商品扫码
         */
        fun onInsertItemSelected(itemIndex: Int)
    }
}
