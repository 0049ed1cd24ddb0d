/*
 * Shows the account name and the printer connection state, and sends each menu tap to its screen.
 * The fragment registers with ObserverRegistry when listeners are set up and unregisters when its
 * view is destroyed. Bluetooth callbacks move to the main thread before updateDeviceStatus
 * rewrites the device row. Template edits started here come back through TemplateChangeListener,
 * which republishes them as a "templateChange" event.
 */
package com.galmedex.mtlabel.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galmedex.mtlabel.app.BaseFormFragment
import com.blankj.utilcode.util.SPStaticUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.bluetooth.BluetoothPrinterManager
import com.galmedex.mtlabel.ui.activity.AboutActivity
import com.galmedex.mtlabel.ui.activity.BlueConnectActivity
import com.galmedex.mtlabel.ui.activity.BrowserActivity
import com.galmedex.mtlabel.ui.activity.ExcelActivity
import com.galmedex.mtlabel.ui.activity.FeedbackActivity
import com.galmedex.mtlabel.ui.activity.FontActivity
import com.galmedex.mtlabel.ui.activity.HomeActivity
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.ui.activity.SettingActivity
import com.galmedex.mtlabel.ui.activity.TemplateActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import observer.ConnectionCallback
import observer.ObserverRegistry

/**
 *    desc   : 我的
 */
class MineFragment : BaseFormFragment<HomeActivity>(), ConnectionCallback {

    companion object {
        fun newInstance(): MineFragment {
            return MineFragment()
        }
    }

    private val accountView by lazy { findViewById<TextView>(R.id.tv_mine_account) }
    private val deviceNameView by lazy { findViewById<TextView>(R.id.tv_device_name) }

    override fun getLayoutId(): Int = R.layout.mine_fragment

    override fun initViews() {
        // The account name is read once, when the views are built, so a later change to the stored
        // "accountName" stays unseen until the view is recreated.
        accountView?.text = getString(R.string.mine_account_number, SPStaticUtils.getString("accountName"))
    }

    override fun initListener() {
        ObserverRegistry.getInstance().addObserver(this)
        // The row is filled from the manager's current state right after registering, so it is
        // correct before any callback arrives.
        updateDeviceStatus(BluetoothPrinterManager.getInstance().isConnected())
        setOnClickListener(
            R.id.ll_my_device, R.id.tv_my_template, R.id.tv_font_manage, R.id.tv_my_file,
            R.id.tv_help_center, R.id.tv_feedback, R.id.tv_setting, R.id.tv_about_us)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This undoes the addObserver in initListener, so callbacks stop reaching this fragment
        // once its views are gone.
        ObserverRegistry.getInstance().removeObserver(this)
    }

    /**
     * [ConnectionCallback]
     */
    override fun onBluetoothDisconnected() {
        // The callback may arrive off the main thread, so the view update is moved to
        // Dispatchers.Main inside lifecycleScope.
        lifecycleScope.launch(Dispatchers.Main) {
            updateDeviceStatus(false)
        }
    }

    /**
     * [ConnectionCallback]
     */
    override fun onBluetoothConnected() {
        lifecycleScope.launch(Dispatchers.Main) {
            updateDeviceStatus(true)
        }
    }

    /**
     * 更新蓝牙设备连接状态
     */
    private fun updateDeviceStatus(isConnected: Boolean) {
        // The enabled state, the text and the left icon all follow isConnected. When connected,
        // the row shows the manager's device name with the Bluetooth icon; when disconnected, it
        // shows the disconnect string with no icon, because a drawable of 0 clears that side. The
        // right arrow is set in both states.
        deviceNameView?.let {
            it.isEnabled = isConnected
            it.text = if (isConnected) {
                BluetoothPrinterManager.getInstance().name
            } else {
                getString(R.string.mine_device_disconnect)
            }
            it.setCompoundDrawablesWithIntrinsicBounds(
                if (isConnected) R.drawable.mine_bluetooth_ic else 0,
                0,
                R.drawable.mine_right_arrow_ic,
                0
            )
        }
    }

    @Throttle
    override fun onClick(view: View) {
        when(view.id) {
            R.id.ll_my_device -> openActivity(BlueConnectActivity::class.java)
            // Passes TemplateActivity a listener holding this fragment, plus the number 2. Edits
            // made there come back through TemplateChangeListener.
            R.id.tv_my_template -> TemplateActivity.start(getAttachActivity()!!, TemplateChangeListener(this), 2)
            R.id.tv_font_manage -> openActivity(FontActivity::class.java)
            R.id.tv_my_file -> openActivity(ExcelActivity::class.java)
            R.id.tv_help_center -> BrowserActivity.start(getAttachActivity()!!, getString(R.string.home_banner_tutorial))
            R.id.tv_feedback -> openActivity(FeedbackActivity::class.java)
            R.id.tv_setting -> openActivity(SettingActivity::class.java)
            R.id.tv_about_us -> openActivity(AboutActivity::class.java)
            else -> {}
        }
    }

    /**
     * 模板修改监听
     */
    class TemplateChangeListener(private val fragment: MineFragment) : LabelEditActivity.OnTemplateChangedListener {
        /**
         * Packs the path, which may be null, and the delete flag under "filePath" and "delete",
         * then hands them to the fragment's sendEvent as "templateChange".
         */
        override fun onTemplateSucceed(filePath: String?, delete: Boolean) {
            val bundle = Bundle()
            bundle.putString("filePath", filePath)
            bundle.putBoolean("delete", delete)
            fragment.sendEvent("templateChange", bundle)
        }
    }
}
