/*
 * Shows the dealer name and routes the three entry buttons. The name starts from the cached
 * "dealerName" value, initViews writes it into the view, and setDealerName can replace it later.
 */
package com.galmedex.mtlabel.ui.fragment

import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.app.BaseFormFragment
import com.galmedex.mtlabel.ui.activity.HomeActivity
import com.galmedex.mtlabel.ui.activity.ScanPageActivity
import com.galmedex.mtlabel.ui.activity.TemplateActivity

/**
 *    desc   : 首页：经销商名称，新建标签、模板库与扫一扫入口
 */
class HomeFragment : BaseFormFragment<HomeActivity>() {

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    /** The last name the server gave, shown until a new answer comes. */
    private var dealerName: String? = SPStaticUtils.getString("dealerName", null)

    override fun getLayoutId(): Int = R.layout.home_fragment

    override fun initListener() {
        setOnClickListener(R.id.tv_new, R.id.tv_home_template, R.id.tv_scan_goods)
    }

    override fun initViews() {
        setDealerName(dealerName)
    }

    /**
     * Without a name the app's name shows.
     */
    fun setDealerName(name: String?) {
        // Stored first, so a name set before the view exists still shows when initViews runs;
        // until then the lookup finds no view and only the field changes.
        dealerName = name
        findViewById<TextView>(R.id.tv_home_dealer_name)?.text = if (name.isNullOrEmpty()) getString(R.string.app_name) else name
    }

    @Throttle
    override fun onClick(view: View) {
        // A detached fragment has no activity, so the click is dropped.
        val activity = getAttachActivity() ?: return
        when (view.id) {
            // 新建标签由首页界面处理
            R.id.tv_new -> activity.onClick(view)
            R.id.tv_home_template -> TemplateActivity.start(activity, null, 0)
            R.id.tv_scan_goods -> ScanPageActivity.start(activity, null)
            else -> {}
        }
    }
}
