package com.galmedex.mtlabel.bluetooth;

import g5.e_2;
import g5.f_2;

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
    boolean writeText(@f_2 String text, boolean isHtml);

    boolean writeBytes(@f_2 byte[] data);

    boolean isBluetoothEnabled();

    boolean isSupported();

    boolean isPrinterReady();

    @e_2 String getAddress();

    @e_2 String getName();

    void setCallback(@f_2 BluetoothCallback callback);

    void setDataReceiver(@f_2 DataReceiver dataReceiver);
}
