/*
 * Inflates one row of the scan result list and labels it with a device.
 */
package com.syrirex.ui.mobile.fragments.bluetooth

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R

class BlueToothSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        /**
         * The row is inflated without attaching it to parent, because RecyclerView attaches rows
         * itself.
         */
        fun create(parent: ViewGroup): BlueToothSearchViewHolder {
            return BlueToothSearchViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_blue_search_list, parent, false)
            )
        }
    }

    fun bind(ble: BluetoothDevice){
        // A device with a null or empty name is shown by its hardware address instead.
        itemView.findViewById<TextView>(R.id.blueToothName).text=if (ble.name.isNullOrEmpty()) ble.address else ble.name
    }
}
