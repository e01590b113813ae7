/*
 * Builds and fills one profile card row. create inflates the item layout without attaching it, and
 * bind copies a Profile's fields into the card's text views, sex indicator and avatar. bind also
 * sets three click targets that open other screens for this profile. Every listener is replaced on
 * each bind, so a recycled holder acts only on the profile it last received.
 */
package com.syrirex.ui.mobile.fragments.profiles

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.syrirex.R
import com.syrirex.common.asPattern
import com.syrirex.common.getAge
import com.syrirex.repo.data.entities.Profile
import com.syrirex.ui.mobile.activities.EnrollProfileActivity
import com.syrirex.ui.mobile.activities.VTHistoryActivity
import com.syrirex.ui.mobile.activities.VTStepsWebViewActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lorretec.api.model.ApiSex

import kotlinx.android.synthetic.main.item_profile.view.*

import timber.log.Timber

class ProfileCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(profile: Profile) {
        // Tapping the card body opens EnrollProfileActivity, with the id passed under the key
        // "profile id" (with a space), the same key the history button uses.
        itemView.setOnClickListener {
            itemView.context.apply {
                startActivity(Intent(itemView.context, EnrollProfileActivity::class.java).also { intent ->
                    intent.putExtra("profile id", profile.id)
                })
            }
        }

        itemView.name.text = profile.name
        itemView.age.text = itemView.context.getString(R.string.age, profile.birthday.getAge())
        // A missing weight or height is shown as 0 rather than left blank.
        itemView.weight.text = itemView.context.getString(R.string.weight, profile.weight?.toInt() ?: 0)
        // View.height would shadow the synthetic property, so the view is looked up explicitly
        itemView.findViewById<TextView>(R.id.height).text =
            itemView.context.getString(R.string.height, profile.height?.toInt() ?: 0)
        // The date is passed the yyyy-MM-dd pattern; when there is no latest date, the fixed
        // placeholder text is shown instead.
        itemView.latestVTDate.text = itemView.context.getString(
            R.string.latest_vt_date,
            profile.latestVTDate?.asPattern("yyyy-MM-dd") ?: "未设置"
        )
        // MALE and UNKNOWN share the blue indicator, and every other value gets the red one.
        itemView.nameIndicator.setImageDrawable(
            ContextCompat.getDrawable(
                itemView.context,
                if (profile.sex == ApiSex.MALE || profile.sex == ApiSex.UNKNOWN)
                    R.drawable.ic_indicator_blue
                else
                    R.drawable.ic_indicator_red
            )
        )
        itemView.latestVTReport.setOnClickListener {
            itemView.context.apply {
                // The report screen receives the report base address, the record id, the profile
                // id under "profile_id" (with an underscore, unlike the other two buttons), and a
                // fixed title.
                startActivity(Intent(itemView.context, VTStepsWebViewActivity::class.java).also { intent ->
                    intent.putExtra("url", "https://web.report-host.example/report")
                    intent.putExtra("id", profile.recordId)
                    intent.putExtra("profile_id", profile.id)
                    intent.putExtra("title", "最近一次报告")
                })
                Timber.i("档案HOST:" + "https://web.report-host.example/")
            }
        }
        itemView.vtHistoryRecords.setOnClickListener {
            itemView.context.apply {
                startActivity(Intent(itemView.context, VTHistoryActivity::class.java).also { intent ->
                    intent.putExtra("profile id", profile.id)
                })
            }
        }
        // Glide is bound to the item view, so the load follows the lifecycle of whatever hosts it,
        // and loading into the same avatar view replaces any earlier request. Only FEMALE gets the
        // female placeholder, so UNKNOWN shows the male one, unlike the indicator rule above.
        Glide.with(this@ProfileCardViewHolder.itemView)
            .load(profile.avatar)
            .apply(
                RequestOptions()
                    .placeholder(
                        if (profile.sex == ApiSex.FEMALE)
                            R.mipmap.ic_avatar_female
                        else
                            R.mipmap.ic_avatar_male
                    )
            )
            .into(itemView.avatar)
    }

    companion object {
        fun create(parent: ViewGroup): ProfileCardViewHolder {
            // attachToRoot is false because RecyclerView adds the row itself, while passing parent
            // lets the item layout's own layout parameters take effect.
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_profile,
                parent,
                false
            )
            return ProfileCardViewHolder(view)
        }
    }
}
