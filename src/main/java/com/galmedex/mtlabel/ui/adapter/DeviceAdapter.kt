/*
 * Binds DeviceModel items into list rows. Connected devices show a status label with an icon and a
 * disconnect label; the others show their address and distance.
 */
package com.galmedex.mtlabel.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galmedex.mtlabel.app.AppAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.ui.model.DeviceModel

class DeviceAdapter(context: Context) : AppAdapter<DeviceModel>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceAdapter.DeviceViewHolder {
        return DeviceViewHolder()
    }

    inner class DeviceViewHolder : ViewHolder(R.layout.blue_device_item) {

        private val nameView: TextView? by lazy { findViewById(R.id.tv_device_name) }
        private val statusView: TextView? by lazy { findViewById(R.id.tv_device_status) }
        private val disconnectView: TextView? by lazy { findViewById(R.id.tv_device_disconnect) }
        private val distanceView: TextView? by lazy { findViewById(R.id.tv_device_distance) }

        @SuppressLint("SetTextI18n")
        override fun onBindView(position: Int) {
            val item = getItem(position)
            nameView?.text = item.name
            // Each branch sets the visibility of both the disconnect and distance views and sets
            // or clears the status icon, so a reused row keeps nothing from the device it showed
            // before.
            if (item.isConnected) {
                statusView?.text = getString(R.string.blue_connect_connected)
                statusView?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.blue_connect_connected_ic, 0, 0, 0)
                disconnectView?.visibility = View.VISIBLE
                disconnectView?.text = getString(R.string.blue_connect_disconnect)
                distanceView?.visibility = View.GONE
            } else {
                statusView?.text = item.address
                statusView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                disconnectView?.visibility = View.GONE
                // The distance is followed by " m"; for example, a distance of 3 shows "3 m".
                distanceView?.text = "${item.getDistance()} m"
                distanceView?.visibility = View.VISIBLE
            }
        }
    }

}
