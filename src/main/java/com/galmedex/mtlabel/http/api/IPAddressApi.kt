/*
 * Requests the caller's network address and city from a third-party host without sending any
 * request fields. A companion object keeps the last known IP address and city name in static state
 * shared by every instance and caller.
 */
package com.galmedex.mtlabel.http.api

import com.galmedex.mtlabel.config.AppConfig
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestHost

/**
 * 获取网关地址信息
 */
class IPAddressApi : IRequestApi, IRequestHost {

    companion object{
        /** IP 地址 */
        private var ipAddress: String? = null

        /** 城市 */
        private var cityName: String = ""

        fun getIpAddress():String?{
            return ipAddress
        }

        fun setIpAddress(ipAddress: String?){
            this.ipAddress = ipAddress
        }

        fun getCityName():String{
            return cityName
        }

        fun setCityName(cityName: String){
            this.cityName = cityName
        }
    }

    override fun getHost(): String {
        return AppConfig.getThirdPartyHost("https://pv.sohu.com/")
    }

    override fun getApi(): String {
        // The query string is part of the path itself.
        return "cityjson?ie=utf-8"
    }
}
