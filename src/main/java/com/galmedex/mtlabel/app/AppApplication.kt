/*
 * Application start-up: sets up the utility library, MMKV storage, logging, the crash handler,
 * toasts and the activity tracker. It then configures EasyHttp with the server host and the
 * response handler.
 */
package com.galmedex.mtlabel.app

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.galmedex.mtlabel.config.AppConfig
import com.galmedex.mtlabel.http.model.RequestHandler
import com.galmedex.mtlabel.manager.DataManager
import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestServer
import com.hjq.toast.Toaster
import com.tencent.mmkv.MMKV
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 *    desc   : 应用入口
 */
class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        MMKV.initialize(this)
        Timber.plant(Timber.DebugTree())
        // Registered before the later setup steps, so crashes in them already reach it.
        CrashHandler.register(this)
        Toaster.init(this)
        DataManager.getInstance().init(this)
        EasyConfig.with(OkHttpClient())
            .setServer(object : IRequestServer {
                // The host is read from AppConfig whenever EasyHttp asks for it, not fixed once
                // here.
                override fun getHost(): String = AppConfig.getHostUrl()
            })
            .setHandler(RequestHandler(this))
            .into()
    }
}
