/*
 * Holds a scanned device's name, address, signal strength and connection flag, treating two
 * instances as equal when their addresses match.
 */
package com.galmedex.mtlabel.ui.model

import com.blankj.utilcode.util.NumberUtils
import kotlin.math.pow

data class DeviceModel(
    val name: String,
    val address: String,
    val rssi: Int,
    var isConnected: Boolean = false
) {
    /**
     * Name, rssi and connection state are ignored, so instances differing only in those compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        val otherDevice = other as DeviceModel
        return address == otherDevice.address
    }

    /**
     * Hashes only the address to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return address.hashCode()
    }

    override fun toString(): String {
        return "DeviceModel(name=$name, address=$address, rssi=$rssi, connected=$isConnected)"
    }

    // Estimated distance from the signal strength, formatted with two decimals
    fun getDistance(): String {
        val absRssi = Math.abs(rssi)
        // Example: rssi -75 gives (75-50)/25.0 = 1.0, so 10^1 formats to 10.00; rssi -50 gives
        // 1.00.
        val power = (absRssi - 50) / 25.0
        return NumberUtils.format(10.0.pow(power), 2)
    }
}
