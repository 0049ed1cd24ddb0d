/*
 * Single-method callback that is handed a byte array, which may be null.
 */
package com.galmedex.mtlabel.bluetooth;

import org.jetbrains.annotations.Nullable;

public interface DataReceiver {
    void onDataReceived(@Nullable byte[] data);
}
