/*
 * Single shared holder of the last successful location fix. init creates one location client,
 * attaches a listener that copies the city and coordinates, and starts locating. The getters
 * return null until the first successful fix arrives.
 */
package com.galmedex.mtlabel.manager

import android.app.Application
import com.amap.api.location.AMapLocationClient

/**
 *    desc   : 定位管理（高德定位）
 */
class LocationManager private constructor() {

    companion object {
        private val instance = LocationManager()

        fun getInstance(): LocationManager = instance
    }

    private var client: AMapLocationClient? = null
    private var cityName: String? = null
    private var latitude: Double? = null
    private var longitude: Double? = null

    fun init(application: Application) {
        // Later init calls are ignored, so only one client is ever started.
        if (client != null) return
        client = AMapLocationClient(application).apply {
            setLocationListener { location ->
                if (location.errorCode == 0) {
                    cityName = location.city
                    latitude = location.latitude
                    longitude = location.longitude
                }
            }
            startLocation()
        }
    }

    fun getCityName(): String? = cityName

    fun getLatitude(): Double? = latitude

    fun getLongitude(): Double? = longitude
}
