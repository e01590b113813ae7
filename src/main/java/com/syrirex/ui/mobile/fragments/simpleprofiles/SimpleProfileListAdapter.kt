/*
 * Supplies profile card holders to the RecyclerView from a replaceable list, and passes the click
 * callback to each new holder.
 */
package com.syrirex.ui.mobile.fragments.simpleprofiles

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.repo.data.entities.Profile

class SimpleProfileListAdapter : RecyclerView.Adapter<SimpleProfileCardViewHolder>() {

    /**
     * The adapter reads this only in onCreateViewHolder, so it must be set before the list creates
     * its rows.
     */
    var onSimpleProfileCardClickListener: ((Profile) -> Unit)? = null

    var profiles: List<Profile> = emptyList()
        set(value) {
            field = value
            // Each assignment redraws every row; an empty list shows no rows.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SimpleProfileCardViewHolder = SimpleProfileCardViewHolder.create(parent, onSimpleProfileCardClickListener)

    override fun getItemCount(): Int = profiles.size

    override fun onBindViewHolder(holder: SimpleProfileCardViewHolder, position: Int) {
        holder.bind(profiles[position])
    }
}
