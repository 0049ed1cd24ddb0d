/*
 * Relaunches the app's entry screen, closes itself at once and shows the crash hint toast; it has
 * no layout of its own, since getLayoutId returns 0. startSelf opens this activity. startEntry
 * opens SplashActivity when LoginManager reports no login and HomeActivity otherwise.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.LoginManager

class RestartActivity : AppActivity() {

    override fun getLayoutId(): Int = 0

    override fun initView() {
        startEntry(this)
        finish()
        toast(R.string.common_crash_hint)
    }

    override fun initListeners() {
    }

    companion object {

        fun startEntry(context: Context) {
            val intent =
                if (!LoginManager.isLoggedIn()) Intent(
                    context,
                    SplashActivity::class.java
                ) else Intent(context, HomeActivity::class.java)
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity, such as the application context.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }


        fun startSelf(context: Context) {
            val intent = Intent(context, RestartActivity::class.java)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
