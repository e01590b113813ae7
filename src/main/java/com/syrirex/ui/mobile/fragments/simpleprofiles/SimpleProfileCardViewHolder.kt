/*
 * Binds one Profile to a card row: an indicator and avatar placeholder picked by sex, the avatar
 * loaded by Glide, the name and the latest VT date. Holders are built through create, which
 * inflates the row layout. The click listener is fixed when the holder is built.
 */
package com.syrirex.ui.mobile.fragments.simpleprofiles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syrirex.R
import com.syrirex.common.asPattern
import com.syrirex.repo.data.entities.Profile
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lorretec.api.model.ApiSex
import de.hdodenhof.circleimageview.CircleImageView

class SimpleProfileCardViewHolder(
    itemView: View,
    private val listener: ((Profile) -> Unit)?
) : RecyclerView.ViewHolder(itemView) {

    fun bind(profile: Profile) {
        // This is set on every bind so a tap reports the profile now shown in this recycled row,
        // not the first profile bound to it.
        itemView.setOnClickListener {
            listener?.invoke(profile)
        }
        itemView.findViewById<ImageView>(R.id.nameIndicator).setImageDrawable(
            ContextCompat.getDrawable(
                itemView.context,
                if (profile.sex == ApiSex.MALE || profile.sex == ApiSex.UNKNOWN) {
                    R.drawable.ic_indicator_blue
                } else {
                    R.drawable.ic_indicator_red
                }
            )
        )

        Glide.with(itemView)
            .load(profile.avatar)
            .apply(
                RequestOptions()
                    .placeholder(if (profile.sex == ApiSex.FEMALE) R.mipmap.ic_avatar_female else R.mipmap.ic_avatar_male)
            )
            .into(itemView.findViewById<CircleImageView>(R.id.avatar))

        itemView.findViewById<TextView>(R.id.name).text = profile.name
        itemView.findViewById<TextView>(R.id.latestVTDate).text =
            itemView.context.getString(
                R.string.latest_vt_date,
                profile.latestVTDate?.asPattern("yyyy-MM-dd") ?: "未检测"
            )
    }

    companion object {
        fun create(
            parent: ViewGroup,
            listener: ((Profile) -> Unit)?
        ): SimpleProfileCardViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_simple_profile, parent, false)
            return SimpleProfileCardViewHolder(view, listener)
        }
    }
}
