package com.galmedex.mtlabel.bluetooth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contract for a Bluetooth printer link. It covers scanning, connecting, sending raw
 * bytes, and reporting state.
 */
public interface BluetoothConnector {

    void startScan(long timeout);

    void disconnect();

    boolean isConnected();

    void stopScan();

    boolean isDefaultPrinter();

    boolean connect(@Nullable String address, boolean retry);

    boolean writeBytes(@Nullable byte[] data);

    boolean isBluetoothEnabled();

    boolean isSupported();

    boolean isPrinterReady();

    @NotNull String getAddress();

    @NotNull String getName();

    void setConnectListener(@Nullable BluetoothCallback callback);

    void setDataReceiver(@Nullable DataReceiver dataReceiver);
}
