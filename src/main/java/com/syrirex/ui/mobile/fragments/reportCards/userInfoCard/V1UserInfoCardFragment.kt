/*
 * Offers two ways to fill the same profile summary card. setEData shows a bare pair of eye
 * readings under a fixed title with today's date, while setData shows a stored profile with
 * avatar, age, per-eye values, last test date and a history link. Both write into the inflated
 * view through synthetic accessors, so they need the fragment's view to exist. setEData hides the
 * age and history entry and setData never makes them visible again, so calling setData after
 * setEData on one fragment keeps them hidden.
 */
package com.syrirex.ui.mobile.fragments.reportCards.userInfoCard

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import java.util.Date

class V1UserInfoCardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_card_profile_basic_info, container, false)
    }

    /**
     * Unlike setData, zero readings are not treated as missing here: 0.0f is printed as "0.0" at
     * 25sp. The date is the device's current date rather than a stored test date.
     */
    fun setEData(leftValue: Float, rightValue: Float) {
        // Loads the bundled male icon directly with no placeholder, since there is no profile to
        // choose by.
        Glide.with(view!!).load(R.mipmap.ic_avatar_male)
            .into(view!!.profileAvatar)

        view!!.profileName.text = "视力测试报告"
        view!!.profileAge.visibility = View.GONE

        view!!.leftEyeVisionValue.text = leftValue.toString()
        view!!.leftEyeVisionValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f)

        view!!.rightEyeVisionValue.text = rightValue.toString()
        view!!.rightEyeVisionValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25.0f)

        val dateText = Date().asPattern("yyyy-MM-dd")
        view!!.evaluationDate.text = getString(R.string.aeye_dashboard_subtitle, dateText)

        view!!.checkVTHistory.visibility = View.GONE
    }

    fun setData(age: Int, profile: Profile) {
        val avatarPlaceHolder = if (profile.sex == ApiSex.FEMALE) R.mipmap.ic_avatar_female else R.mipmap.ic_avatar_male

        Glide.with(view!!).load(profile.avatar)
            .apply(RequestOptions().placeholder(avatarPlaceHolder))
            .into(view!!.profileAvatar)

        view!!.profileName.text = profile.name
        view!!.profileAge.text = "$age 岁"

        // A null or zero reading shows at 14sp: a slash when an astigmatism value exists, else the
        // not-tested label. A nonzero reading like 5.0 shows as "5.0" at 25sp.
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

        // The date line is always rewritten: with no latestVTDate the fallback text fills the
        // format slot, so a date from an earlier call is never left showing.
        view!!.evaluationDate.text = getString(
            R.string.aeye_dashboard_subtitle, profile.latestVTDate?.let {
                it.asPattern("yyyy-MM-dd")
            } ?: "未知"
        )

        // The listener captures this profile, so a later setData call replaces it, and the history
        // screen receives that profile's id under the "profile id" extra.
        view!!.checkVTHistory.setOnClickListener {
            amp().logEvent(
                "click vision test history"
            )
            val intent = Intent(context, VTHistoryActivity::class.java)
            intent.putExtra("profile id", profile.id)
            startActivity(intent)
        }
    }

    /**
     * Public, so a host can hide the history entry after setData; nothing in this class shows it
     * again.
     */
    fun hideHistoryItem() {
        view!!.checkVTHistory.visibility = View.GONE
    }

}
