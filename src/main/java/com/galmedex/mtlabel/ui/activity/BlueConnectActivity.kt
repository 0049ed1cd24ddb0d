/*
 * Lists nearby Bluetooth printers, connects to one on tap and shows changes to the link, acting as
 * the BluetoothCallback of the shared BluetoothPrinterManager. Scans start from initData and from
 * the right title. Found devices are merged into the adapter, and refreshDevices marks the one
 * whose address matches the live link and puts it first. Connect and disconnect callbacks are
 * posted back to the UI thread, and the connecting flag lets onDisconnected tell a failed attempt
 * from a dropped link. onDestroy stops the scan and takes this listener off the manager.
 */
package com.galmedex.mtlabel.ui.activity

import android.bluetooth.BluetoothDevice
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.app.AppActivity
import com.galmedex.mtlabel.bluetooth.BluetoothCallback
import com.galmedex.mtlabel.bluetooth.BluetoothDeviceInfo
import com.galmedex.mtlabel.bluetooth.BluetoothPrinterManager
import com.galmedex.mtlabel.http.api.SubmitPrinterInfoApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.printer.LabelPrinter
import com.galmedex.mtlabel.ui.adapter.DeviceAdapter
import com.galmedex.mtlabel.ui.model.DeviceModel
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener

/**
 *    desc   : 蓝牙打印机：搜索、连接、断开
 */
class BlueConnectActivity : AppActivity(), BluetoothCallback {

    private val deviceRecycler: RecyclerView? by lazy { findViewById(R.id.rv_blue_devices) }
    private val bluetoothManager = BluetoothPrinterManager.getInstance()
    private lateinit var adapter: DeviceAdapter

    /** True from a tap on a printer until the link is made or fails. */
    private var connecting = false

    override fun getLayoutId(): Int = R.layout.blue_connect_activity

    override fun initView() {
        adapter = DeviceAdapter(this)
        adapter.setOnItemClickListener { _, _, position -> connect(adapter.getItem(position)) }
        // The disconnect button in a row drops the manager's current link; the lambda ignores
        // which row was tapped.
        adapter.setOnItemChildClickListener(R.id.tv_device_disconnect) { _, _, _ -> bluetoothManager.disconnect() }
        deviceRecycler?.adapter = adapter
    }

    override fun initData() {
        bluetoothManager.setConnectListener(this)
        scan()
    }

    /** The right title scans again. */
    override fun onRightClick(view: View) {
        scan()
    }

    private fun scan() {
        if (!bluetoothManager.isSupported()) {
            toast(R.string.blue_connect_not_supported)
            return
        }
        if (!bluetoothManager.isBluetoothEnabled()) {
            toast(R.string.blue_connect_bluetooth_off)
            return
        }
        // Any scan in progress is stopped before a new one with SCAN_TIMEOUT (12000 ms) starts.
        bluetoothManager.stopScan()
        bluetoothManager.startScan(SCAN_TIMEOUT)
    }

    private fun connect(device: DeviceModel) {
        if (device.isConnected) return
        bluetoothManager.stopScan()
        showDialog(getString(R.string.blue_connect_connecting))
        connecting = true
        // A false return means the attempt never started. It is reported through onDisconnected,
        // which, with connecting set, closes the dialog and shows the failure toast.
        if (!bluetoothManager.connect(device.address, true)) {
            onDisconnected(null)
        }
    }

    /** The connected printer first, then the others in the order found. */
    private fun refreshDevices(devices: List<DeviceModel>) {
        val linked = bluetoothManager.isConnected()
        devices.forEach { it.isConnected = linked && it.address == bluetoothManager.getAddress() }
        // sortedByDescending is stable, so with true sorting before false the connected device
        // leads and the rest keep the order they were found in.
        adapter.setData(devices.sortedByDescending { it.isConnected })
    }

    override fun onScanStarted() {
        refreshDevices(emptyList())
    }

    override fun onScanFinished() {}

    override fun onDeviceFound(device: BluetoothDeviceInfo?, rssi: Int) {
        if (device == null) return
        val model = DeviceModel(device.name, device.address, rssi)
        // contains relies on DeviceModel's equality to skip a device already listed, so a repeat
        // report does not change the row.
        if (adapter.getData().contains(model)) return
        refreshDevices(adapter.getData() + model)
    }

    /** Called on the link's own thread. */
    override fun onDeviceConnected(device: BluetoothDevice?) {
        runOnUiThread {
            connecting = false
            hideDialog()
            toast(R.string.blue_connect_success)
            refreshDevices(adapter.getData())
        }
        // Once the link is made, the printer's details are fetched and then SubmitPrinterInfoApi
        // is posted; its result is ignored either way.
        LabelPrinter.instance.fetchPrinterInfo {
            EasyHttp.post(this)
                .api(SubmitPrinterInfoApi())
                .request(object : OnHttpListener<HttpData<Void>> {
                    override fun onSucceed(result: HttpData<Void>?) {}
                    override fun onFail(e: Exception?) {}
                })
        }
    }

    /** A failed connect and a lost link both end here, on the link's own thread. */
    override fun onDisconnected(device: BluetoothDevice?) {
        runOnUiThread {
            hideDialog()
            toast(if (connecting) R.string.blue_connect_fail else R.string.blue_connect_lost)
            connecting = false
            refreshDevices(adapter.getData())
        }
    }

    override fun onDestroy() {
        bluetoothManager.stopScan()
        bluetoothManager.setConnectListener(null)
        super.onDestroy()
    }

    companion object {
        private const val SCAN_TIMEOUT = 12000L
    }
}
