/*
 * Process-wide uncaught-exception handler: logs the error and launches the restart screen. It then
 * passes the exception on to the handler that was installed before it.
 */
package com.galmedex.mtlabel.app

import android.app.Application
import com.galmedex.mtlabel.ui.activity.RestartActivity
import timber.log.Timber

/**
 *    desc   : 崩溃处理：记录异常，打开重启界面，再交给原来的处理器（系统的处理器结束进程）
 */
object CrashHandler : Thread.UncaughtExceptionHandler {

    private lateinit var application: Application
    private var nextHandler: Thread.UncaughtExceptionHandler? = null

    fun register(application: Application) {
        this.application = application
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Registering twice would make it its own next handler and loop forever, so a repeat call
        // changes nothing.
        if (current !== this) {
            nextHandler = current
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Timber.e(throwable)
        RestartActivity.startSelf(application)
        // With no earlier handler, nothing further runs after the restart screen is started.
        nextHandler?.uncaughtException(thread, throwable)
    }
}
