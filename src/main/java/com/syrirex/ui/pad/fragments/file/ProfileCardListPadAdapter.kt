/*
 * Shows an array of profiles as cards in a RecyclerView, creating each holder through
 * ProfileCardViewPadHolder.create and binding it with a flag that says whether it shows the add
 * card. Assigning profiles redraws the whole list. With isLimit, each bind sizes and shows the
 * last row or collapses it, and restores the other rows.
 */
package com.syrirex.ui.pad.fragments.file

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syrirex.repo.data.entities.Profile

/**
 * When isLimit is set, the last entry is shown as the add card rather than as a profile.
 */
class ProfileCardListPadAdapter(val isLimit: Boolean) : RecyclerView.Adapter<ProfileCardViewPadHolder>() {
    var profiles: Array<Profile> = arrayOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Both listeners are passed to a holder only when it is created, so set them before the list
     * first lays out; later changes do not reach holders that already exist.
     */
    var onProfileCardClickListener: ((Profile) -> Unit)? = null
    var clickListener: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileCardViewPadHolder {
        return ProfileCardViewPadHolder.create(parent, onProfileCardClickListener, clickListener)
    }

    override fun getItemCount(): Int {
        return profiles.size
    }

    override fun onBindViewHolder(holder: ProfileCardViewPadHolder, position: Int) {
        if (isLimit) {
            val item = holder.itemView
            val lp = item.layoutParams

            // The last entry shows the add card; it is hidden when the list has seven or more entries.
            if (profiles.lastIndex == position) {
                if (profiles.lastIndex < 6) {
                    lp.height = RecyclerView.LayoutParams.WRAP_CONTENT
                    lp.width = RecyclerView.LayoutParams.MATCH_PARENT
                    item.visibility = View.VISIBLE
                    holder.bind(profiles[position], true)
                } else {
                    item.visibility = View.GONE
                    // Zero size, not just GONE, keeps the collapsed row from taking up space in
                    // the list.
                    lp.width = 0
                    lp.height = 0
                }
            } else {
                // Needed because a recycled holder may still carry the collapsed size and GONE
                // state from an earlier last row.
                lp.height = RecyclerView.LayoutParams.WRAP_CONTENT
                lp.width = RecyclerView.LayoutParams.MATCH_PARENT
                item.visibility = View.VISIBLE
                holder.bind(profiles[position], false)
            }
            item.layoutParams = lp
        } else {
            holder.bind(profiles[position], false)
        }

    }
}
