/*
 * Shows Bluetooth devices for binding, one row per device, and leaves building and filling rows to
 * BlueToothBindViewHolder. Assigning bles redraws the list.
 */
package com.syrirex.ui.mobile.fragments.bluetooth

import android.bluetooth.BluetoothDevice
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class BlueToothBindListAdapter : RecyclerView.Adapter<BlueToothBindViewHolder>() {
    var bles = listOf<BluetoothDevice>()
        set(value) {
            field = value
            // Every assignment rebinds all rows, even when the new list matches the old one.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlueToothBindViewHolder {
        return BlueToothBindViewHolder.create(parent)
    }

    override fun getItemCount() = bles.size

    override fun onBindViewHolder(holder: BlueToothBindViewHolder, position: Int) {
        holder.bind(bles[position])
    }
}
