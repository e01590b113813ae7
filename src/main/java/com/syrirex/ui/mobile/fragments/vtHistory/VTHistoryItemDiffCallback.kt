package com.syrirex.ui.mobile.fragments.vtHistory

import androidx.recyclerview.widget.DiffUtil
import com.syrirex.repo.data.entities.VTHistory

/**
 * Rows are the same item when their Room ids match; their contents match when VTHistory.equals
 * holds (profile, both visions and date).
 */
internal val itemDiffCallback = object : DiffUtil.ItemCallback<VTHistory>() {
    override fun areItemsTheSame(oldItem: VTHistory, newItem: VTHistory): Boolean =
        oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: VTHistory, newItem: VTHistory): Boolean =
        oldItem == newItem
}
