package com.galmedex.mtlabel.config

import com.tencent.mmkv.MMKV

/**
 *    desc   : 应用配置（构建信息与服务器地址）
 *
 * The server host is a setting: the system property `mtlabel.server`, this machine by default.
 * Third-party hosts the code names are pointed elsewhere by the property `mtlabel.thirdPartyHost`.
 */
object AppConfig {

    private const val PACKAGE_NAME = "com.galmedex.mtlabel"
    private const val VERSION_NAME = "1.0.0"
    private const val VERSION_CODE = 1

    /** 调试模式（设置界面连续点击版本号切换） */
    val apiDebug: Boolean
        get() = MMKV.defaultMMKV().getBoolean("debug_mode", false)

    fun getApiEnv(): String = if (apiDebug) "debug" else "release"

    fun getVersionSuffix(): String = if (apiDebug) "-debug" else ""

    fun getVersionName(): String = VERSION_NAME

    fun getVersionCode(): Int = VERSION_CODE

    fun getPackageName(): String = PACKAGE_NAME

    fun getHostUrl(): String = System.getProperty("mtlabel.server", "http://127.0.0.1:8080/")

    fun getThirdPartyHost(host: String): String = System.getProperty("mtlabel.thirdPartyHost", host)
}
