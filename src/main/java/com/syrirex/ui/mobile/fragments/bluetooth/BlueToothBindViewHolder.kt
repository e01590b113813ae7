/*
 * Renders one device row in the binding list and starts a connection when the row is tapped. bind
 * shows the device's name, or its address if there is none, clears the status label and records
 * the device. A tap asks the helper from getBleHelper to connect and registers a status callback.
 * That callback passes each BluetoothMode on to bleStatus only while the row still holds the
 * tapped device, and bleStatus turns the mode into label text or a Snackbar.
 */
package com.syrirex.ui.mobile.fragments.bluetooth

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import com.syrirex.common.BluetoothMode
import com.syrirex.common.getBleHelper
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

class BlueToothBindViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        fun create(parent: ViewGroup): BlueToothBindViewHolder {
            return BlueToothBindViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_blue_list, parent, false)
            )
        }
    }

    /**
     * Last device bound to this row, compared with == in the status callback; null until the first
     * bind.
     */
    private var device: BluetoothDevice? = null

    fun bind(ble: BluetoothDevice) {
        itemView.setOnClickListener {
            getBleHelper().connectToBluetooth(ble)
            // The status callback is bound to this holder, and drops updates once the row is
            // recycled to show another device.
            getBleHelper().setBleStatus { if (device == ble) bleStatus(it) }
        }
        device = ble
        // A recycled row starts without the status of the device it showed before.
        itemView.findViewById<TextView>(R.id.status).text = ""
        itemView.findViewById<TextView>(R.id.blueToothName).text =
            if (ble.name.isNullOrEmpty()) ble.address else ble.name
    }

    /**
     * On success the label changes only if the helper also reports a live connection; otherwise
     * the label keeps its previous text.
     */
    private fun bleStatus(code: BluetoothMode) {
        when (code) {
            BluetoothMode.CONNECT_SUCCESS -> {
                if (getBleHelper().isConnected()) {
                    itemView.findViewById<TextView>(R.id.status).text = "已连接"
                }
            }
            BluetoothMode.CONNECT_ERR -> {
                itemView.findViewById<TextView>(R.id.status).text = ""
                Snackbar.make(itemView, "连接失败，请重试", Snackbar.LENGTH_LONG).show()
            }
            BluetoothMode.AUTO_CONNECT -> {
                itemView.findViewById<TextView>(R.id.status).text = "正在连接···"
            }
            BluetoothMode.CONNECTING -> {
                itemView.findViewById<TextView>(R.id.status).text = "正在连接···"
            }
            else -> {
                Timber.e("连接状态未知 $code")
            }
        }
    }
}
