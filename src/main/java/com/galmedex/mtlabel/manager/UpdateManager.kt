/*
 * Checks a server for a newer release of the app and, when there is one, offers it in a confirm
 * dialog on whichever AppActivity is on top. A single shared instance lives in the companion
 * object. checkUpdate fetches UpdateCheckApi through EasyHttp, bound to that activity, and then
 * isNewer compares the server's versionName with AppConfig's version. The dialog's buttons and
 * dismissal depend on the force-update flag, and confirming hands the download URL to the system
 * as a view intent.
 */
package com.galmedex.mtlabel.manager

import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.config.AppConfig
import com.galmedex.mtlabel.http.api.UpdateCheckApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.ui.dialog.ConfirmDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener

/**
 *    desc   : 版本更新检查（MHT/downloadUse），在当前界面上提示新版本
 */
class UpdateManager private constructor() {

    companion object {
        private val instance = UpdateManager()

        fun getInstance(): UpdateManager = instance
    }

    /**
     * Offers the server's release when it is newer than this app; a confirm opens its download URL. With
     * isManual true a toast also tells that this version is the latest or that the check failed.
     */
    fun checkUpdate(isManual: Boolean) {
        // With no top activity, or one that is not an AppActivity, the check is dropped silently,
        // even a manual one, because there is nowhere to show a toast or dialog.
        val activity = ActivityUtils.getTopActivity() as? AppActivity ?: return
        EasyHttp.get(activity)
            .api(UpdateCheckApi())
            .request(object : OnHttpListener<HttpData<UpdateCheckApi.Bean>> {
                override fun onSucceed(result: HttpData<UpdateCheckApi.Bean>) {
                    val bean = result.content
                    // A reply that is not a success, has no content, or carries a version not
                    // above the app's own is handled the same way: only a manual check tells the
                    // user it is the latest version.
                    if (!result.isSuccess() || bean == null || !isNewer(bean.versionName)) {
                        if (isManual) activity.toast(R.string.update_latest)
                        return
                    }
                    ConfirmDialog.ConfirmDialogBuilder(activity)
                        .setTitle(activity.getString(R.string.update_title, bean.versionName))
                        .setMessage(bean.updateContent)
                        .setConfirm(R.string.update_now)
                        .setCancel(if (bean.isForceUpdate) null else activity.getString(R.string.common_cancel))
                        .setCancelable(!bean.isForceUpdate)
                        .setCanceledOnTouchOutside(!bean.isForceUpdate)
                        .setListener(object : ConfirmDialog.ConfirmDialogListener {
                            override fun onConfirm(dialog: BaseDialog?) {
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bean.downloadUrl)))
                            }
                        })
                        .show()
                }

                override fun onFail(e: Exception?) {
                    // Only a manual check shows the exception's message; an automatic check fails
                    // without a word.
                    if (isManual) activity.toast(e?.message)
                }
            })
    }

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0 ("1.0" equals "1.0.0").
     */
    private fun isNewer(version: String?): Boolean {
        // The server's parts are trimmed, and any non-numeric part counts as 0; a null version
        // counts as not newer. Example: server 1.2.10 against app 1.2.9 gives part differences 0,
        // 0 and 1, so the server's is newer.
        val theirs = version?.split('.')?.map { it.trim().toIntOrNull() ?: 0 } ?: return false
        val mine = AppConfig.getVersionName().split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(theirs.size, mine.size)) {
            val diff = theirs.getOrElse(i) { 0 } - mine.getOrElse(i) { 0 }
            // The first part that differs decides. When all parts are equal the loop ends and
            // returns false, so the same version is never offered.
            if (diff != 0) return diff > 0
        }
        return false
    }
}
