package observer

/**
 * Told by BluetoothPrinterManager (through ObserverRegistry) when the printer connects or drops.
 */
interface ConnectionCallback {
    fun onBluetoothConnected()
    fun onBluetoothDisconnected()
}
