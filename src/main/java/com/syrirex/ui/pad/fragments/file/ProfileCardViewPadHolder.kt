/*
 * Binds one profile to an inflated item_family_profile card, showing either the add panel or the
 * content panel. The name, latest date, sex indicator and avatar are filled in either way. create
 * inflates the layout without attaching it, since RecyclerView attaches rows itself. A click on
 * the card reports the profile, and a click on the add panel calls clickListener.
 */
package com.syrirex.ui.pad.fragments.file

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syrirex.R
import com.syrirex.common.asPattern
import com.syrirex.repo.data.entities.Profile
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lorretec.api.model.ApiSex

import de.hdodenhof.circleimageview.CircleImageView

class ProfileCardViewPadHolder(
    itemView: View,
    private val listener: ((Profile) -> Unit)?,
    private val clickListener: (() -> Unit)?
) :
    RecyclerView.ViewHolder(itemView) {

    fun bind(profile: Profile, isShow: Boolean) {
        if (isShow) {
            itemView.findViewById<CardView>(R.id.addLayout).visibility = View.VISIBLE
            itemView.findViewById<CardView>(R.id.contentLayout).visibility = View.GONE
            // The add panel's listener is set only here. A recycled holder keeps it, but the panel
            // is then hidden.
            itemView.findViewById<CardView>(R.id.addLayout).setOnClickListener {
                clickListener?.invoke()
            }
        } else {
            itemView.findViewById<CardView>(R.id.addLayout).visibility = View.GONE
            itemView.findViewById<CardView>(R.id.contentLayout).visibility = View.VISIBLE
        }

        // This is set on every bind, so the card reports the profile it currently shows, even when
        // it acts as the add card.
        itemView.setOnClickListener { listener?.invoke(profile) }

        itemView.findViewById<TextView>(R.id.name).text = profile.name
        itemView.findViewById<TextView>(R.id.latestVTDate).text = itemView.context.getString(
            R.string.latest_vt_date,
            if (profile.latestVTDate == null) {
                "未设置"
            } else {
                // The !! rests on the null check just above, and the date is formatted as
                // year-month-day. A null date shows fixed placeholder text instead.
                profile.latestVTDate!!.asPattern("yyyy-MM-dd")
            }
        )
        itemView.findViewById<ImageView>(R.id.nameIndicator).setImageDrawable(
            ContextCompat.getDrawable(
                itemView.context, if (profile.sex == ApiSex.MALE || profile.sex == ApiSex.UNKNOWN) {
                    R.drawable.ic_indicator_blue
                } else {
                    R.drawable.ic_indicator_red
                }
            )
        )
        Glide.with(itemView)
            .load(profile.avatar)
            .apply(RequestOptions().placeholder(if (profile.sex == ApiSex.FEMALE) R.mipmap.ic_avatar_female else R.mipmap.ic_avatar_male))
            .into(itemView.findViewById<CircleImageView>(R.id.avatar))
    }

    companion object {
        fun create(parent: ViewGroup, listener: ((Profile) -> Unit)?, clickListener: (() -> Unit)?) =
            ProfileCardViewPadHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_family_profile, parent, false)
                , listener, clickListener
            )
    }

}
