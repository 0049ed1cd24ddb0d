/*
 * Shows a web page inside BrowserFragment. start passes the URL as an extra, and initView reads it
 * back and places the fragment in the layout's container, using an empty URL if the extra is
 * missing.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.ui.fragment.BrowserFragment

/**
 *    desc   : 浏览器界面（协议、隐私、帮助等网页）
 */
class BrowserActivity : AppActivity() {

    companion object {
        private const val URL_KEY = "url"

        fun start(context: Context, url: String) {
            val intent = Intent(context, BrowserActivity::class.java)
            intent.putExtra(URL_KEY, url)
            // Starting an activity from a context that is not an Activity, such as the
            // application, needs the new-task flag, or Android refuses the start.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.browser_activity

    override fun initView() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_browser_fragment, BrowserFragment.newInstance(getString(URL_KEY) ?: ""))
            .commit()
    }
}
