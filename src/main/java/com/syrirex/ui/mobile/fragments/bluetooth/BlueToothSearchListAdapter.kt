/*
 * Lists devices found by a scan and reports a tapped device to the owner through bindDevice. Rows
 * are built and filled by BlueToothSearchViewHolder.
 */
package com.syrirex.ui.mobile.fragments.bluetooth

import android.bluetooth.BluetoothDevice
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class BlueToothSearchListAdapter : RecyclerView.Adapter<BlueToothSearchViewHolder>() {
    var bles: List<BluetoothDevice> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Tap handler set by the owner; while it is null, taps do nothing.
     */
    var bindDevice: ((BluetoothDevice) -> Unit)? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlueToothSearchViewHolder {
        return BlueToothSearchViewHolder.create(parent)
    }

    override fun getItemCount() = bles.size

    override fun onBindViewHolder(holder: BlueToothSearchViewHolder, position: Int) {
        // The position is fixed when the row is bound, and the device is read from bles only when
        // the row is tapped.
        holder.itemView.setOnClickListener {
            bindDevice?.invoke(bles[position])
        }
        holder.bind(bles[position])
    }

}
