/*
 * Shows the label editor's label menu with new, save, save-as and upload entries, and reports each
 * tap to the listener passed to create as an index from 0 to 3. initViews hides upload when
 * LoginManager reports no login. initListener then wires the three fixed ids and the upload view
 * to onClick.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.view.View
import android.widget.TextView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.manager.LoginManager
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.app.BaseFormFragment

class MenuLabelFragment : BaseFormFragment<LabelEditActivity>() {

    private var listener: LabelMenuListener? = null

    /**
     * The view is looked up again on every read rather than stored, and it is typed nullable, so
     * every use goes through a safe call.
     */
    private val uploadView: TextView? get() = findViewById<TextView>(R.id.tv_edit_upload)

    companion object {
        fun create(listener: LabelMenuListener): MenuLabelFragment {
            return MenuLabelFragment().apply { this.listener = listener }
        }
    }

    override fun getLayoutId(): Int = R.layout.edit_menu_label_fragment

    override fun initViews() {
        // Login state is read only here, and onClick does not check it again.
        if (!LoginManager.isLoggedIn()) {
            uploadView?.visibility = View.GONE
        }
    }

    override fun initListener() {
        setOnClickListener(R.id.tv_edit_new, R.id.tv_edit_save, R.id.tv_edit_save_as)
        setOnClickListener(uploadView)
    }

    @Throttle
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_edit_new -> listener?.onLabelMenuSelected(0)
            R.id.tv_edit_save -> listener?.onLabelMenuSelected(1)
            R.id.tv_edit_save_as -> listener?.onLabelMenuSelected(2)
        }
        // Upload is matched by comparing the view object itself rather than its id, in a separate
        // check after the when block; a match reports index 3.
        if (view == uploadView) {
            listener?.onLabelMenuSelected(3)
        }
    }

    /**
     * 标签基础操作菜单点击回调
     */
    interface LabelMenuListener {
        /**
         * 标签菜单项被选中
         * @param menuIndex 菜单项索引 0-新建, 1-保存, 2-另存为, 3-上传
         */
        fun onLabelMenuSelected(menuIndex: Int)
    }
}
