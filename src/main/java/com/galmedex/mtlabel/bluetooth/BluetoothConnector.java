package com.galmedex.mtlabel.bluetooth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contract for a Bluetooth printer link. It covers scanning, connecting, sending text or raw
 * bytes, and reporting state.
 */
public interface BluetoothConnector {

    void setScanTimeout(long timeout);

    void startScan();

    boolean connect();

    void disconnect();

    boolean isConnected();

    /**
     * The isHtml flag tells the implementation how to treat the text. Raw output goes through
     * writeBytes instead.
     */
    boolean writeText(@Nullable String text, boolean isHtml);

    boolean writeBytes(@Nullable byte[] data);

    boolean isBluetoothEnabled();

    boolean isSupported();

    boolean isPrinterReady();

    @NotNull String getAddress();

    @NotNull String getName();

    void setCallback(@Nullable BluetoothCallback callback);

    void setDataReceiver(@Nullable DataReceiver dataReceiver);
}
