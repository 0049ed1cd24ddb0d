package com.galmedex.mtlabel.bluetooth;

import android.bluetooth.BluetoothDevice;

import g5.e_2;
import g5.f_2;

public interface BluetoothCallback {

    void onDeviceFound(@f_2 BluetoothDevice device);

    void onDeviceConnected(@f_2 BluetoothDevice device);

    void onScanFinished();

    void onConnectionLost();

    /**
     * Status changes come with a BluetoothDeviceInfo, not the platform BluetoothDevice.
     */
    void onStatusChanged(@f_2 BluetoothDeviceInfo device, int status);

    /**
     * The defaults have empty bodies, so an implementer only needs to handle the events it cares
     * about.
     */
    final class BluetoothCallbackDefaults {

        public static void onDeviceFound(@e_2 BluetoothCallback bluetoothCallback, @f_2 BluetoothDevice device) {
        }

        public static void onStatusChanged(@e_2 BluetoothCallback bluetoothCallback, @f_2 BluetoothDeviceInfo device, int status) {
        }

        public static void onDeviceConnected(@e_2 BluetoothCallback bluetoothCallback, @f_2 BluetoothDevice device) {
        }

        public static void onScanFinished(@e_2 BluetoothCallback bluetoothCallback) {
        }

        public static void onConnectionLost(@e_2 BluetoothCallback bluetoothCallback) {
        }
    }

}
