package com.galmedex.mtlabel.bluetooth;

import android.bluetooth.BluetoothDevice;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BluetoothCallback {

    void onDeviceFound(@Nullable BluetoothDevice device);

    void onDeviceConnected(@Nullable BluetoothDevice device);

    void onScanFinished();

    void onConnectionLost();

    /**
     * Status changes come with a BluetoothDeviceInfo, not the platform BluetoothDevice.
     */
    void onStatusChanged(@Nullable BluetoothDeviceInfo device, int status);

    /**
     * The defaults have empty bodies, so an implementer only needs to handle the events it cares
     * about.
     */
    final class BluetoothCallbackDefaults {

        public static void onDeviceFound(@NotNull BluetoothCallback bluetoothCallback, @Nullable BluetoothDevice device) {
        }

        public static void onStatusChanged(@NotNull BluetoothCallback bluetoothCallback, @Nullable BluetoothDeviceInfo device, int status) {
        }

        public static void onDeviceConnected(@NotNull BluetoothCallback bluetoothCallback, @Nullable BluetoothDevice device) {
        }

        public static void onScanFinished(@NotNull BluetoothCallback bluetoothCallback) {
        }

        public static void onConnectionLost(@NotNull BluetoothCallback bluetoothCallback) {
        }
    }

}
