package com.galmedex.mtlabel.http.api

import r2.e_2
import r2.k_2

/**
 * 获取网关地址信息
 */
class IPAddressApi : e_2, k_2 {

    /**
     * These values live in the companion, so one copy is shared by every instance for the life of
     * the process. ipAddress stays null and cityName stays empty until they are set.
     */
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

    override fun d(): String {
        return "https://pv.sohu.com/"
    }

    override fun f(): String {
        return "cityjson?ie=utf-8"
    }
}
