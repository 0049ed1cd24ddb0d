/*
 * Receives events from a Bluetooth link: connection and disconnection with the platform device,
 * the start and finish of a scan, and each found device with its signal strength.
 * BluetoothCallbackDefaults gives one static body per event.
 */
package com.galmedex.mtlabel.bluetooth;

import android.bluetooth.BluetoothDevice;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BluetoothCallback {

    void onDisconnected(@Nullable BluetoothDevice device);

    void onDeviceConnected(@Nullable BluetoothDevice device);

    void onScanStarted();

    void onScanFinished();

    /**
     * Found devices come with a BluetoothDeviceInfo, not the platform BluetoothDevice.
     */
    void onDeviceFound(@Nullable BluetoothDeviceInfo device, int rssi);

    /**
     * Every method here has an empty body, so an implementation that delegates to one ignores that
     * event.
     */
    final class BluetoothCallbackDefaults {

        public static void onDisconnected(@NotNull BluetoothCallback bluetoothCallback, @Nullable BluetoothDevice device) {
        }

        public static void onDeviceFound(@NotNull BluetoothCallback bluetoothCallback, @Nullable BluetoothDeviceInfo device, int rssi) {
        }

        public static void onDeviceConnected(@NotNull BluetoothCallback bluetoothCallback, @Nullable BluetoothDevice device) {
        }

        public static void onScanStarted(@NotNull BluetoothCallback bluetoothCallback) {
        }

        public static void onScanFinished(@NotNull BluetoothCallback bluetoothCallback) {
        }
    }

}
