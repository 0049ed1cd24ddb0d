/*
 * Shows the app's version with a V in front. A tap on the update row runs a manual check through
 * the shared UpdateManager, so the user gets a toast even when nothing newer exists.
 */
package com.galmedex.mtlabel.ui.activity

import android.view.View
import android.widget.TextView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.aop.Throttle
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.config.AppConfig
import com.galmedex.mtlabel.manager.UpdateManager

/**
 *    desc   : 关于我们：版本号与检查更新
 */
class AboutActivity : AppActivity() {

    override fun getLayoutId(): Int = R.layout.about_activity

    override fun initView() {
        findViewById<TextView>(R.id.tv_about_version)?.text = "V${AppConfig.getVersionName()}"
        setOnClickListener(R.id.tv_about_update)
    }

    @Throttle
    override fun onClick(view: View) {
        if (view.id == R.id.tv_about_update) {
            UpdateManager.getInstance().checkUpdate(true)
        }
    }
}
