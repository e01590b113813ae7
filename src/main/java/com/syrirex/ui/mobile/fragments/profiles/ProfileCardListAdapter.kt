/*
 * Feeds a RecyclerView with profile cards: each row gets a holder from
 * ProfileCardViewHolder.create and is filled by bind with the profile at its position.
 */
package com.syrirex.ui.mobile.fragments.profiles

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.syrirex.repo.data.entities.Profile

class ProfileCardListAdapter : RecyclerView.Adapter<ProfileCardViewHolder>() {

    /**
     * Assigning a new list redraws every row, because notifyDataSetChanged gives no detail on what
     * changed; assigning the same list again still rebinds all rows.
     */
    var profiles: List<Profile> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileCardViewHolder {
        return ProfileCardViewHolder.create(parent)
    }

    override fun getItemCount() = profiles.size

    override fun onBindViewHolder(holder: ProfileCardViewHolder, position: Int) {
        holder.bind(profiles[position])
    }
}
