package com.galmedex.mtlabel.bluetooth;

import g5.f_2;

public interface DataReceiver {
    /**
     * Receives incoming bytes from a receiver set through setDataReceiver.
     */
    void onDataReceived(@f_2 byte[] data);
}
