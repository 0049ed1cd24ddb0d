/*
 * Holds the address, name and signal strength of a Bluetooth device found during a scan.
 */
package com.galmedex.mtlabel.bluetooth

import android.bluetooth.BluetoothDevice

class BluetoothDeviceInfo(device: BluetoothDevice, rssi: Int) {
    var address: String = device.address
    var name: String = device.name
    var rssi: Int = 0

    init {
        this.rssi = rssi
    }
}
