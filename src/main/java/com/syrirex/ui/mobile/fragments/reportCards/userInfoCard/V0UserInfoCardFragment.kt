/*
 * Fills a profile summary card with a person's avatar, name, report age, per-eye vision values,
 * latest vision-test level and date, and a link to their test history. The layout is inflated in
 * onCreateView, and showProfile writes straight into that view through synthetic accessors. It
 * must therefore run only while the fragment's view exists, because each view!! throws otherwise.
 */
package com.syrirex.ui.mobile.fragments.reportCards.userInfoCard

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.asPattern
import com.syrirex.repo.data.entities.Profile
import com.syrirex.ui.mobile.activities.VTHistoryActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lorretec.api.model.ApiSex
import kotlinx.android.synthetic.main.fragment_card_profile_basic_info.view.*

class V0UserInfoCardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_profile_basic_info, container, false)
    }

    // Each call overwrites the name, age, eye values and click listener, but level and date fields
    // whose source is null keep whatever the layout or an earlier call left there.
    fun showProfile(profile: Profile, reportAge: Int) {
        // The placeholder shows while Glide loads profile.avatar. Only FEMALE picks the female
        // icon, and any other sex value gets the male one.
        val avatarPlaceHolder = if (profile.sex == ApiSex.FEMALE) R.mipmap.ic_avatar_female else R.mipmap.ic_avatar_male

        Glide.with(view!!).load(profile.avatar)
            .apply(RequestOptions().placeholder(avatarPlaceHolder))
            .into(view!!.profileAvatar)

        view!!.profileName.text = profile.name
        view!!.profileAge.text = "$reportAge 岁"

        // A null or zero reading counts as no vision value and is shown at 14sp: the not-tested
        // label when there is no astigmatism value, otherwise a slash. A reading such as 4.8 shows
        // as "4.8" at 25sp.
        if (profile.leftEyeVisionValue == null || profile.leftEyeVisionValue == 0.0f) {
            view!!.leftEyeVisionValue.text = if (profile.leftEyeAstigmatismValue == null) "未检测" else "/"
            view!!.leftEyeVisionValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
        } else {
            view!!.leftEyeVisionValue.text = profile.leftEyeVisionValue.toString()
            view!!.leftEyeVisionValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f)
        }

        if (profile.rightEyeVisionValue == null || profile.rightEyeVisionValue == 0.0f) {
            view!!.rightEyeVisionValue.text = if (profile.rightEyeAstigmatismValue == null) "未检测" else "/"
            view!!.rightEyeVisionValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
        } else {
            view!!.rightEyeVisionValue.text = profile.rightEyeVisionValue.toString()
            view!!.rightEyeVisionValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f)
        }

        // Visibility is only ever set to VISIBLE here, so a null level leaves the description as
        // the layout or an earlier call left it.
        profile.latestVTLevel?.let {
            val stringLevel = it.toString(context!!)
            val desc = getString(R.string.rick_text_desc_vision_level, stringLevel)
            // The span covers the last stringLevel.length characters, so it relies on the
            // formatted string ending with the level. For example, a 12-character description with
            // a 2-character level colors indices 10 to 12.
            val descSpan = SpannableString(desc)
            val dataColor = ContextCompat.getColor(context!!, R.color.textColorLTYellow)
            // Highlights the level text at the end of the description
            descSpan.setSpan(ForegroundColorSpan(dataColor), descSpan.length - stringLevel.length, descSpan.length, 0)
            view!!.visionLevelDesc.text = descSpan
            view!!.visionLevelDesc.visibility = View.VISIBLE
        }

        profile.latestVTDate?.let {
            val dateText = it.asPattern("yyyy-MM-dd")
            view!!.evaluationDate.text = getString(R.string.aeye_dashboard_subtitle, dateText)
        }


        // The listener captures this profile, so a later showProfile call replaces it, and the
        // history screen opens for the newest profile's id passed under the "profile id" extra.
        view!!.checkVTHistory.setOnClickListener {
            amp().logEvent(
                "click vision test history"
            )
            val intent = Intent(context, VTHistoryActivity::class.java)
            intent.putExtra("profile id", profile.id)
            startActivity(intent)
        }
    }

    // GONE rather than INVISIBLE, so the history entry also stops taking space in the card.
    private fun hideHistoryItem() {
        view!!.checkVTHistory.visibility = View.GONE
    }
}
