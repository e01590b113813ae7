/*
 * Holds one history row and writes both eyes' vision values and the test date into its text views.
 */
package com.syrirex.ui.mobile.fragments.vtHistory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import com.syrirex.common.asPattern
import com.syrirex.repo.data.entities.VTHistory

class VTHistoryViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(history: VTHistory) {
        itemView.findViewById<TextView>(R.id.leftEyeVisionValue).text = when (history.lEyeVision) {
            // A vision of exactly 0f is shown as "/"; any other value prints via Float.toString,
            // e.g. 0.8f gives "0.8".
            0f -> "/"
            else -> history.lEyeVision.toString()
        }
        itemView.findViewById<TextView>(R.id.rightEyeVisionValue).text = when (history.rEyeVision) {
            0f -> "/"
            else -> history.rEyeVision.toString()
        }
        // The date is formatted with the pattern held in the date_pattern string resource.
        itemView.findViewById<TextView>(R.id.vtDate).text =
            history.date.asPattern(itemView.context.getString(R.string.date_pattern))

    }


    companion object {
        fun create(parent: ViewGroup) = VTHistoryViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_vthistory, parent, false
            )
        )
    }

}
