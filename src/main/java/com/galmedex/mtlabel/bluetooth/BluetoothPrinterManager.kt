/*
 * Finds, connects to and talks with a Bluetooth printer over one RFCOMM socket that the whole
 * process shares. startScan reports bonded devices first, then classic or dual-mode devices found
 * by discovery, to the BluetoothCallback until stopScan or scanTimeoutTask ends the scan. connect
 * closes any old socket and opens a new one for the address, then connects on a background thread.
 * On success, a second thread loops reading bytes into the DataReceiver, while writeBytes sends
 * through the same socket's output stream. The caller's thread, the connect thread, the reader
 * thread and the broadcast receivers all share the socket, the streams, device, isReading,
 * autoConnect and bondState. isSupported must succeed before startScan does anything, because it
 * is the only place bluetoothAdapter is set; connect calls it itself.
 */
package com.galmedex.mtlabel.bluetooth

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.Utils
import com.galmedex.base.action.ActionHandler
import observer.ObserverRegistry
import timber.log.Timber
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Process-wide singleton around one RFCOMM connection.
 */
class BluetoothPrinterManager private constructor() : BluetoothConnector, ActionHandler {

    /**
     * Set lazily by isSupported. It stays null until isSupported runs with a usable context, and
     * startScan and stopScan return early while it is null or disabled.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null

    private var bluetoothManager: BluetoothManager? = null

    /**
     * Taken from socket in openSocket, and closed and nulled by releaseResources. readPackets
     * compares against this field to tell whether its connection has been replaced.
     */
    private var inputStream: InputStream? = null

    private var outputStream: OutputStream? = null

    private var socket: BluetoothSocket? = null

    /**
     * Loop flag of the reader thread. startPacketReceiver sets it; disconnect clears it, and so
     * does readPackets when the stream is gone or the socket reports that it is not connected.
     */
    private var isReading = false

    /**
     * Last device passed to openSocket, kept after a disconnect; getAddress, getName and every
     * callback use it.
     */
    var device: BluetoothDevice? = null

    /**
     * Every read shares this buffer. readPackets copies each chunk of up to 64 bytes out of it
     * before handing it on, so receivers never see later overwrites.
     */
    private val readBuffer = ByteArray(64)

    private var dataReceiver: DataReceiver? = null

    /**
     * Matches whole names that start with either of the first two prefixes followed by non-space
     * characters, or that equal one of the last two names exactly; only isPrinterReady uses it.
     */
    private val printerNamePattern = Regex("^QR380A\\S+|^GP-\\S+|^MHT-L1081$|^MHT-L80E$")

    /**
     * Latest bond state from bondStateReceiver. socketConnect resets it to 0 before connecting, so
     * any other value afterwards means a bond change arrived during that attempt.
     */
    private var bondState = 0

    /**
     * connect sets this to true, and a drop to BOND_NONE clears it. When false, socketConnect
     * gives up after the first failure.
     */
    private var autoConnect = true

    /**
     * Service record UUID passed to createInsecureRfcommSocketToServiceRecord in openSocket.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private var callback: BluetoothCallback? = null

    /**
     * True when the scan was started with timeout 0. scanTimeoutTask then does nothing and
     * discovery runs until stopScan.
     */
    private var noScanTimeout: Boolean = false

    /**
     * These two flags keep each unregister path from running twice; they are cleared even when
     * unregisterReceiver throws.
     */
    private var bondReceiverRegistered = false

    private var deviceReceiverRegistered = false

    /**
     * Registered by connectByAddress only for devices that are not bonded yet, and unregistered
     * after a successful connect or by disconnect.
     */
    private val bondStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED != intent.action) {
                return
            }

            // A missing extra reads as 0, which socketConnect treats as no bond change.
            val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0)

            this@BluetoothPrinterManager.bondState = state

            when (state) {

                BluetoothDevice.BOND_BONDED -> {
                    Timber.i("BOND_BONDED")
                }

                BluetoothDevice.BOND_BONDING -> {
                    Timber.i("BOND_BONDING")
                }

                BluetoothDevice.BOND_NONE -> {
                    Timber.i("BOND_NONE")
                    autoConnect = false
                }

                else -> {
                    Timber.i("BOND_DEFAULT")
                }
            }
        }
    }

    /**
     * Narrows discovery results to classic or dual-mode devices that have both a name and an
     * address before reporting them.
     */
    private val deviceFoundReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            if (BluetoothDevice.ACTION_FOUND != intent.action) {
                return
            }

            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

            if (device == null) return

            if (device.type != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.type != BluetoothDevice.DEVICE_TYPE_DUAL) return

            val name = device.name
            val address = device.address

            if (name == null || address == null) return

            val extras = intent.extras

            // EXTRA_RSSI is a short. Missing extras give 0, and the same value goes both into the
            // info and alongside it.
            val rssi = extras?.getShort(BluetoothDevice.EXTRA_RSSI)?.toInt() ?: 0

            val info = BluetoothDeviceInfo(device, rssi)

            callback?.onDeviceFound(info, rssi)
        }
    }

    override fun getAddress(): String = device?.address ?: "unknown"

    override fun getName(): String = device?.name ?: "unknown"

    /**
     * Caches the manager and adapter on the first successful call and reuses them afterwards.
     * Returns false while no context is set, or when the system gives no Bluetooth service or
     * adapter.
     */
    override fun isSupported(): Boolean {

        if (bluetoothManager == null) {

            bluetoothManager =
                appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

            if (bluetoothManager == null) {
                return false
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager?.adapter
        }

        return bluetoothAdapter != null
    }

    /**
     * Unregistering comes first so it happens even when Bluetooth is off; in that case
     * onScanFinished, cancelling the timeout and cancelDiscovery are all skipped.
     */
    override fun stopScan() {
        try {
            Timber.i("stopScan")

            try {
                if (deviceReceiverRegistered) {
                    Timber.i("unregisterReceiver deviceFoundBroadcastReceiver")
                    appContext?.unregisterReceiver(deviceFoundReceiver)
                    deviceReceiverRegistered = false
                }
            } catch (e: Exception) {
                Timber.e("unregisterReceiver deviceFoundBroadcastReceiver error: %s", e.message)
                deviceReceiverRegistered = false
            }

            if (bluetoothAdapter == null || bluetoothAdapter?.isEnabled == false) {
                return
            }

            callback?.onScanFinished()

            removeCallbacks(scanTimeoutTask)

            bluetoothAdapter?.run {
                if (isDiscovering) {
                    cancelDiscovery()
                }
            }

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun setDataReceiver(receiver: DataReceiver?) {
        this.dataReceiver = receiver
    }

    /**
     * Synchronized, so it shares its lock with writeBytes. The bonded device whose address equals
     * PRINTER_ADDRESS is reported with -1 as its second argument; every other bonded device gets
     * 0.
     */
    @Synchronized
    override fun startScan(timeout: Long) {

        Timber.i("startScan")

        // Set before the adapter check, so even a call that returns early changes what a pending
        // scanTimeoutTask does.
        noScanTimeout = (timeout == 0L)

        if (bluetoothAdapter == null || bluetoothAdapter?.isEnabled == false) {
            return
        }

        val context = appContext

        if (context != null) {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
            }
            context.registerReceiver(deviceFoundReceiver, filter)
        }

        deviceReceiverRegistered = true

        callback?.onScanStarted()

        val devices = bluetoothAdapter!!.bondedDevices

        devices.forEach { device ->
            if (device.name == null) return@forEach
            val info = BluetoothDeviceInfo(device, 0)

            callback?.onDeviceFound(info, if (PRINTER_ADDRESS == device.address) -1 else 0)
        }

        bluetoothAdapter?.run {
            startDiscovery()
        }

        // Cancels the timeout of an earlier scan so only the latest one can stop discovery. With
        // timeout 0 the task is still posted, but it returns without stopping anything.
        removeCallbacks(scanTimeoutTask)

        postDelayed(scanTimeoutTask, timeout)
    }

    // 扫描超时后停止扫描
    private val scanTimeoutTask = Runnable {
        if (!noScanTimeout) {
            stopScan()
        }
    }

    // 断开连接并释放资源
    override fun disconnect() {

        // Unregisters the bond receiver, stops the reader loop and closes the socket and streams;
        // device and the scan receiver are left alone. readPackets also calls this on end of
        // stream and on read errors.
        try {

            Timber.i("disconnect")

            try {
                if (bondReceiverRegistered) {
                    Timber.i("unregisterReceiver bondStateBroadcastReceiver")
                    appContext?.unregisterReceiver(bondStateReceiver)
                    bondReceiverRegistered = false
                }
            } catch (e: Exception) {
                Timber.e("unregisterReceiver bondStateBroadcastReceiver error %s", e.message)
                bondReceiverRegistered = false
            }

            isReading = false

            releaseResources()

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    // 检测设备连接状态
    override fun isConnected(): Boolean = socket != null && socket?.isConnected == true

    override fun setConnectListener(callback: BluetoothCallback?) {
        this.callback = callback
    }

    /**
     * Compares the current device's address, or "unknown" when there is no device, with
     * PRINTER_ADDRESS.
     */
    override fun isDefaultPrinter(): Boolean = PRINTER_ADDRESS == address

    // 连接指定地址的设备
    override fun connect(address: String?, retry: Boolean): Boolean {

        // A true result only means a socket was opened, not that it is connected. The outcome
        // arrives later from connectRun through onDeviceConnected or onDisconnected and the
        // observers.
        if (address == null || !isSupported()) {
            return false
        }

        Timber.i("connect enter")

        // Re-enables the retries that an earlier BOND_NONE turned off.
        autoConnect = true

        // Once inputStream is replaced or cleared, the old reader thread sees it and ends without
        // touching the new connection.
        releaseResources()

        if (!connectByAddress(address)) {
            return false
        }

        Thread {
            connectRun(retry)
        }.start()

        return true
    }

    // 连接打印机
    private fun connectByAddress(address: String): Boolean {
        try {
            Timber.i("connectBondedDevice")

            // After releaseResources in connect, the socket field is normally null already here.
            socket?.close()

            // getRemoteDevice throws for a malformed address, and the catch below turns that into
            // false.
            val btDevice = bluetoothAdapter?.getRemoteDevice(address)

            // Both branches open the socket the same way. An unbonded device also gets the bond
            // receiver, so socketConnect can notice pairing that the connect attempt triggers.
            if (btDevice?.bondState == BluetoothDevice.BOND_BONDED) {
                return openSocket(btDevice)
            } else {

                val context = appContext
                if (context != null && !bondReceiverRegistered) {
                    val filter = IntentFilter().apply {
                        addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    }
                    context.registerReceiver(bondStateReceiver, filter)
                }

                bondReceiverRegistered = true

                return openSocket(btDevice)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }

        return false
    }

    // 连接设备
    private fun connectRun(retry: Boolean) {

        Timber.i("connect run")

        // disconnect can release the socket before this thread starts; that case is reported as a
        // disconnect.
        if (socket == null) {
            callback?.onDisconnected(device)
            ObserverRegistry.getInstance().observers.forEach { it.onBluetoothDisconnected() }
            return
        }

        try {
            socketConnect(retry)

            // socketConnect releases the socket when it gives up without retrying, so a null
            // socket and an unconnected one both mean the attempt failed.
            if (socket == null || socket?.isConnected == false) {
                callback?.onDisconnected(device)
                ObserverRegistry.getInstance().observers.forEach { it.onBluetoothDisconnected() }
            } else {

                try {
                    if (bondReceiverRegistered) {
                        appContext?.unregisterReceiver(bondStateReceiver)
                        bondReceiverRegistered = false
                    }
                } catch (e: Exception) {
                    bondReceiverRegistered = false
                    Timber.e("unregisterReceiver bondStateBroadcastReceiver error %s", e.message)
                }

                Timber.i("connect successfully")

                // The reader starts before onDeviceConnected, so data can reach the DataReceiver
                // before the callbacks run.
                startPacketReceiver()

                callback?.onDeviceConnected(device)
                ObserverRegistry.getInstance().observers.forEach { it.onBluetoothConnected() }

                // 持久化
                SPStaticUtils.put("bluetooth_auto_connect", true)
                // Written only here, after a successful connect.
                SPStaticUtils.put("bluetooth_last_mac", device?.address)
            }
        } catch (e: Exception) {
            Timber.e(e)
            callback?.onDisconnected(device)
            ObserverRegistry.getInstance().observers.forEach { it.onBluetoothDisconnected() }
        }
    }

    /**
     * Creates the socket and takes its streams without connecting; device is set even when socket
     * creation then fails.
     */
    private fun openSocket(device: BluetoothDevice?): Boolean {

        if (device == null) {
            return false
        }

        this.device = device

        Timber.i("connectBondedDevice macAddress: %s", device.address)

        return try {
            socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
            inputStream = socket?.inputStream
            outputStream = socket?.outputStream

            true
        } catch (ex: Exception) {
            Timber.e(ex)
            false
        }
    }

    /**
     * Makes one connect attempt after a 200 ms pause. If it fails and retries are allowed, it
     * tries up to twice more through retryConnect. It always returns normally and leaves the
     * result in the socket's state.
     */
    private fun socketConnect(retry: Boolean) {

        Timber.i("socketConnect retryConnect: %b", retry)

        if (socket == null) {
            Timber.i("socket == null")
            return
        }

        if (socket?.isConnected == true) {
            return
        }

        try {

            bondState = 0

            Thread.sleep(200)

            val now = System.currentTimeMillis()

            socket?.connect()

            Timber.i("time consuming %d ms", (System.currentTimeMillis() - now))
        } catch (e: Exception) {

            Timber.e("socketConnect error: %s", e.message)

            // 连接期间配对状态发生变化时，等待两秒
            if (bondState != BluetoothDevice.BOND_BONDED && bondState != 0) {
                // Example: bondState goes from 0 to BOND_BONDING during connect, so the thread
                // waits 2000 ms before retrying; BOND_BONDED or an untouched 0 retries at once.
                try {
                    Thread.sleep(2000)
                } catch (ex: Exception) {
                    Timber.e(ex)
                }
            }

            // A BOND_NONE broadcast during the wait above can clear autoConnect, which ends the
            // attempt here.
            if (!autoConnect || !retry) {
                releaseResources()
                return
            }

            // The second retry is skipped when the first succeeds or when autoConnect was cleared
            // in the meantime.
            if (!retryConnect() && autoConnect) {
                retryConnect()
            }
        }
    }

    /**
     * Returns whether connect finished without an exception; with a null socket the safe call does
     * nothing and the result is true.
     */
    private fun retryConnect(): Boolean {
        try {
            Timber.i("retryConnect")

            Thread.sleep(200)

            socket?.connect()

            return true
        } catch (e: Exception) {
            Timber.e("retryConnect error: %s", e.message)
        }

        return false
    }

    /**
     * Closes input, output and socket in that order, nulling each one. An exception from one close
     * skips the rest, leaving those fields set.
     */
    private fun releaseResources() {
        try {
            inputStream?.close()
            inputStream = null
            outputStream?.close()
            outputStream = null
            socket?.close()
            socket = null

        } catch (e: Exception) {
            Timber.e("release error: %s", e.message)
        }
    }

    // 发送字节数组
    @Synchronized
    override fun writeBytes(bytes: ByteArray?): Boolean {

        // Synchronized so concurrent writers don't interleave their bytes. Returns false when no
        // stream exists, bytes is null or the write throws.
        if (outputStream == null) return false

        if (bytes == null) return false

        try {
            Timber.i("send length %d", bytes.size)
            outputStream?.write(bytes)
            outputStream?.flush()

        } catch (e: Exception) {
            Timber.e("send error %s", e.message)
            return false
        }

        return true
    }

    // 开启读取线程
    private fun startPacketReceiver() {
        Timber.i("start packetReceived thread")

        // Set before the thread starts, so the loop in readPackets does not exit on its first
        // check.
        isReading = true

        Thread {
            readPackets()
        }.start()
    }

    // 循环读取
    private fun readPackets() {

        // The stream of this connection. Once a reconnect has opened another stream, this thread
        // ends without touching the new connection.
        val stream = inputStream

        while (isReading) {

            // Example: a connect to a second printer replaces inputStream, so this thread's stream
            // no longer matches and it returns quietly, with no callbacks and no disconnect. A
            // null inputStream instead ends the loop and reports a disconnect.
            if (inputStream != null && stream !== inputStream) return
            if (inputStream == null || (socket != null && socket?.isConnected == false)) {
                isReading = false
                break
            }

            try {
                // read blocks until data, end of stream or an error arrives. A null stream jumps
                // back to the checks above, which then end the loop.
                val readLen = stream?.read(readBuffer) ?: continue
                // Checked again after the blocking read, because a reconnect may have happened
                // while it waited.
                if (inputStream != null && stream !== inputStream) return

                Timber.i("inputStream readLength %d", readLen)

                // End of stream. disconnect closes everything and clears isReading, so the loop
                // stops on its next pass.
                if (readLen == -1) {
                    // 对端设备，下位机断开连接，端口关闭
                    disconnect()
                    continue
                }

                // Example: a 5-byte read copies readBuffer[0..4] into a new 5-byte array, and the
                // rest of the buffer is ignored.
                val bytes = ByteArray(readLen)
                System.arraycopy(readBuffer, 0, bytes, 0, readLen)

                dataReceiver?.onDataReceived(bytes)

                Timber.i("inputStream readBytes hexString %s", ConvertUtils.bytes2HexString(bytes))
            } catch (e: Exception) {
                // A read that fails because a newer connect closed this stream must not disconnect
                // the new socket, so the replacement check comes first.
                if (inputStream != null && stream !== inputStream) return
                disconnect()
                Timber.e("inputStream readBytes fail %s", e.message)
            }
        }

        // Reached once isReading is false, whether this loop or disconnect cleared it; the early
        // returns above skip these notices.
        callback?.onDisconnected(device)
        ObserverRegistry.getInstance().observers.forEach { it.onBluetoothDisconnected() }
    }

    /**
     * Looks up the system service afresh on every call without touching the cached manager or
     * adapter, so it works before isSupported.
     */
    override fun isBluetoothEnabled(): Boolean {
        val context = appContext ?: return false

        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

        if (bluetoothManager == null) return false

        val bluetoothAdapter = bluetoothManager.adapter ?: return false

        return bluetoothAdapter.isEnabled
    }

    /**
     * True when the current device name, or "unknown" when there is no device, does not fully
     * match printerNamePattern.
     */
    override fun isPrinterReady() = !name.matches(printerNamePattern)

    companion object {

        // Every getInstance call that takes a context replaces it. The activity overload stores
        // the application context rather than the activity.
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        private const val PRINTER_ADDRESS = "00:AA:11:BB:22:CC"

        // Created once with the companion, so every overload returns this same object.
        private val instance = BluetoothPrinterManager()

        fun getInstance(activity: Activity): BluetoothPrinterManager {

            appContext = activity.applicationContext

            return instance
        }

        // 获取单例实例
        fun getInstance(context: Context): BluetoothPrinterManager {

            // Stores the given context as it is; if an activity is passed here, it is kept until
            // another call replaces it.
            appContext = context

            return instance
        }

        // Without a context set before, the application's is used.
        fun getInstance(): BluetoothPrinterManager {

            if (appContext == null) appContext = Utils.getApp()

            return instance
        }
    }
}
