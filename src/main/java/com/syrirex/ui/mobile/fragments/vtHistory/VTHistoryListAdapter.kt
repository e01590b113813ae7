/*
 * Feeds paged VTHistory rows into the history RecyclerView and creates each row holder through
 * VTHistoryViewHolder.create.
 */
package com.syrirex.ui.mobile.fragments.vtHistory

import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import com.syrirex.repo.data.entities.VTHistory

class VTHistoryListAdapter
    : PagedListAdapter<VTHistory, VTHistoryViewHolder>(itemDiffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VTHistoryViewHolder.create(parent)


    override fun onBindViewHolder(holder: VTHistoryViewHolder, position: Int) {
        currentList?.let {
            val history = it[position]
            // Placeholder positions in a paged list are null; such holders are left unbound and
            // keep whatever they showed before.
            if (history != null) {
                holder.bind(history)
            }
        }
    }
}
