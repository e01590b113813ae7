/*
 * Renders one profile's report in a fragment made of a user-info child card, a prediction child
 * card and summary, daily-task and vt-task cards. newInstance stores the profile id and a boolean
 * flag in the arguments, and onCreate reads them back. When the flag is true the view model is
 * asked to load and later refresh the report; when it is false the four report cards are covered
 * with a blur and nothing is requested. The profile LiveData observer fills the user-info card,
 * then calls showDetails and removes the blur only if that whole fill succeeds. A button opens
 * WebViewActivity on a URL that carries the profile id.
 */
package com.syrirex.ui.mobile.fragments.report.report

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.syrirex.R
import com.syrirex.common.addBlurCover
import com.syrirex.common.amp
import com.syrirex.common.getAge
import com.syrirex.common.handleException
import com.syrirex.common.moneyString
import com.syrirex.common.monthDay
import com.syrirex.common.removeBlurry
import com.syrirex.common.safeObserver
import com.syrirex.repo.data.entities.Profile
import com.syrirex.ui.mobile.activities.WebViewActivity
import com.syrirex.ui.mobile.fragments.reportCards.predictionCard.V0PredictionCardFragment
import com.syrirex.ui.mobile.fragments.reportCards.userInfoCard.V0UserInfoCardFragment
import com.syrirex.ui.view.AEyeButton
import com.syrirex.ui.view.AEyeLinearChartView
import com.lorretec.api.model.RespAEyeReport

import java.util.Date

import kotlin.math.abs

import org.koin.androidx.viewmodel.ext.android.viewModel

class V0ProfileDetailsFragment : Fragment() {

    /**
     * These keys are shared by newInstance and onCreate, so a change to either constant must hold
     * for both the write and the read.
     */
    companion object {
        private const val IN_PROFILE_ID = "profile id"
        private const val IS_BANG_DING = "is bangding aeye"

        /**
         * The values go into the fragment's arguments rather than fields, so the framework
         * restores them when it recreates the fragment.
         */
        fun newInstance(profileId: Long, isbangding: Boolean) =
            V0ProfileDetailsFragment().apply {
                arguments = Bundle().apply {
                    putLong(IN_PROFILE_ID, profileId)
                    putBoolean(IS_BANG_DING, isbangding)
                }
            }
    }

    /**
     * The view model is created lazily through Koin on first access, and it is scoped to this
     * fragment.
     */
    private val viewModel: V0ProfileDetailsViewModel by viewModel()
    /**
     * -1L stays only when no arguments were set; that value is then passed on to the view model
     * and the URL.
     */
    private var profileId: Long = -1L
    private var isBingDing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If a Bundle exists but lacks the key, getLong returns 0 and getBoolean returns false,
        // not the values given after the elvis operator.
        profileId = arguments?.getLong(IN_PROFILE_ID) ?: -1L
        isBingDing = arguments?.getBoolean(IS_BANG_DING) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_profile_details_version0,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AEyeButton>(R.id.punchTaskBtn).setOnClickListener {
            amp().logEvent("click punch task")
            val intent = Intent(context, WebViewActivity::class.java)
            // %d writes the id as a plain integer, so an id of 42 ends the query with id=42.
            val url = String.format("http://apps.app.example/punch_event?id=%d", profileId)
            intent.putExtra("url", url)
            startActivity(intent)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only the bound case starts a request; otherwise the cards stay blurred until a later
        // profile emission succeeds.
        if (isBingDing) {
            viewModel.loadProfileReportById(profileId)
        } else {
            addBlurry()
        }

        // ContentLoadingProgressBar applies short show and hide delays, so brief loads do not make
        // the bar flicker.
        viewModel.loading.observe(this, safeObserver { loading ->
            if (loading)
                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
            else
                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
        })

        viewModel.error.observe(this, safeObserver { error ->
            context?.handleException(error)
        })

        // Null emissions are ignored, which leaves whatever was rendered before on screen.
        viewModel.profile.observe(this, Observer<Profile> { profile ->
            if (profile != null) {
                val basicInfo =
                    childFragmentManager.findFragmentById(R.id.basicInfoCard) as V0UserInfoCardFragment
                // The report's own age is used only when the report has prediction images. A
                // report with predictionImages == null, or no report at all, falls back to the age
                // computed from the birthday.
                val age =  if (profile.report != null) {
                        if (profile.report!!.predictionImages != null)
                            profile.report!!.age
                        else
                            profile.birthday.getAge()
                    } else
                        profile.birthday.getAge()
                basicInfo.showProfile(profile, age)

                // showDetails dereferences report, summary, dailyTaskSummary and vtTaskSummary
                // with !!, so any missing part throws here. The catch then restores the blur, and
                // fields already filled stay filled under it.
                try {
                    showDetails(profile.report!!)
                    removeBlurry()
                } catch (e: Exception) {
                    e.printStackTrace()
                    addBlurry()
                }
            }
        })
    }

    /**
     * refresh runs on every start, so returning to the screen re-requests the report.
     */
    override fun onStart() {
        super.onStart()
        refresh()
    }

    /**
     * hide/show transactions do not pass through onStart, so becoming visible again triggers its
     * own refresh.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden)
            refresh()
    }

    /**
     * Uses refreshProfileReport, not loadProfileReportById, and the unbound branch re-applies the
     * blur each time.
     */
    private fun refresh() {
        if (isBingDing)
            viewModel.refreshProfileReport(profileId)
        else
            addBlurry()
    }

    /**
     * The same four card containers are listed here and in addBlurry, and the two lists must stay
     * in step so that a blur is removed from every card that received one.
     */
    private fun removeBlurry() {
        arrayOf<ViewGroup>(
            requireView().findViewById(R.id.predictionCard),
            requireView().findViewById(R.id.dailyCard),
            requireView().findViewById(R.id.vtSummaryCard),
            requireView().findViewById(R.id.summaryCard)
        ).let { removeBlurry(*it) }
    }

    private fun addBlurry() {
        arrayOf<ViewGroup>(
            requireView().findViewById(R.id.predictionCard),
            requireView().findViewById(R.id.dailyCard),
            requireView().findViewById(R.id.vtSummaryCard),
            requireView().findViewById(R.id.summaryCard)
        ).let { addBlurCover(*it) }
    }

    /**
     * Fills the summary, daily and vt cards from the report and hands the prediction images to the
     * child prediction card. It must run on the main thread while the view exists, because each
     * step calls requireView.
     */
    private fun showDetails(aEyeReport: RespAEyeReport) {
        (this.childFragmentManager.findFragmentById(R.id.predictionCard) as V0PredictionCardFragment)
            .prediction = aEyeReport.predictionImages

        // The sign of youngerAge picks the variant and abs shows its size. For youngerAge = -3 the
        // card shows 3 with the bad texts and a purple background; for 2 it shows 2 and only the
        // subtitle changes.
        with(aEyeReport.summary!!) {
            requireView().findViewById<TextView>(R.id.summaryAge).text = abs(youngerAge).toString()
            // setSpan treats 15 as exclusive and throws if the subtitle string is shorter than 15
            // characters; the caller's catch turns that into a re-blur.
            if (youngerAge < 0) {
                requireView().findViewById<TextView>(R.id.summarySubTitle).text =
                    SpannableString(getString(R.string.summary_subtitle_bad)).apply {
                        // Highlight characters 13..15 of the subtitle
                        setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.textColorLTYellow
                                )
                            ), 13, 15, 0
                        )
                    }

                requireView().findViewById<CardView>(R.id.summaryCard).setCardBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.purple
                    )
                )
                requireView().findViewById<TextView>(R.id.summaryTitle).text =
                    getText(R.string.summary_title_bad)
                requireView().findViewById<TextView>(R.id.summaryTips1).text =
                    getText(R.string.summary_tip1_bad)
                requireView().findViewById<TextView>(R.id.summaryTips2).text =
                    getText(R.string.summary_tip2_bad)
                requireView().findViewById<TextView>(R.id.summaryTips3).text =
                    getText(R.string.summary_tip3_bad)
            } else {
                requireView().findViewById<TextView>(R.id.summarySubTitle).text =
                    SpannableString(getString(R.string.summary_subtitle_good)).apply {
                        // Highlight characters 13..15 of the subtitle
                        setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.textColorLTYellow
                                )
                            ), 13, 15, 0
                        )
                    }
            }
        }

        // The total is shown through the denominator format string, and the finished count and
        // rewards sit beside it.
        with(aEyeReport.dailyTaskSummary!!) {
            requireView().findViewById<TextView>(R.id.dailyTaskTotalCount).text =
                getString(R.string.denominator, dailyTotalTaskCount)
            requireView().findViewById<TextView>(R.id.dailyTaskFinishedCount).text =
                todayFinishCount.toString()
            requireView().findViewById<TextView>(R.id.dailyTaskAcquiredRewards).text =
                acquiredRewards.moneyString()

            // The chart is cleared before new entries are added, so a repeated refresh does not
            // stack duplicate points.
            requireView().findViewById<AEyeLinearChartView>(R.id.dailyPunchChart).clear()

            val monthDay = Date().monthDay()
            requireView().findViewById<AEyeLinearChartView>(R.id.dailyPunchChart)
                .max = dailyTotalTaskCount
            // indexOfFirst yields -1 when no history entry matches today's month-day. When it does
            // match, the index is the first match, for example 4 if today is the fifth entry.
            requireView().findViewById<AEyeLinearChartView>(R.id.dailyPunchChart)
                .selectedEntryIndex = history.indexOfFirst { it.monthDay == monthDay }
            requireView().findViewById<AEyeLinearChartView>(R.id.dailyPunchChart)
                .addEntries(history.map {
                    AEyeLinearChartView.Entry(
                        it.monthDay.toString(),
                        it.finishedCount
                    )
                })
        }

        // The vt-task card shows finished and total counts plus rewards, and at most three monthly
        // state slots.
        with(aEyeReport.vtTaskSummary!!) {
            requireView().findViewById<TextView>(R.id.vtFinishedCount).text =
                finishCount.toString()
            requireView().findViewById<TextView>(R.id.vtTotalCount).text =
                getString(R.string.denominator, totalCount)
            requireView().findViewById<TextView>(R.id.vtAcquiredRewards).text =
                acquiredRewards.moneyString()

            // Only indices 0 to 2 map to view slots; further states are ignored. With fewer than
            // three states, the remaining slots keep their earlier contents.
            for ((i, state) in states.withIndex()) {
                when (i) {
                    0 -> {
                        requireView().findViewById<TextView>(R.id.vtMonth1).text =
                            getString(R.string.month_string, state.month)
                        // A state of 1 shows the blue check, and any other value shows the gray
                        // close icon.
                        requireView().findViewById<ImageView>(R.id.vtMonth1StateImage)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    if (state.state == 1) R.drawable.ic_select_blue else R.drawable.ic_close_gray
                                )
                            )
                    }
                    1 -> {
                        requireView().findViewById<TextView>(R.id.vtMonth2).text =
                            getString(R.string.month_string, state.month)
                        requireView().findViewById<ImageView>(R.id.vtMonth2StateImage)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    if (state.state == 1) R.drawable.ic_select_blue else R.drawable.ic_close_gray
                                )
                            )
                    }
                    2 -> {
                        requireView().findViewById<TextView>(R.id.vtMonth3).text =
                            getString(R.string.month_string, state.month)
                        requireView().findViewById<ImageView>(R.id.vtMonth3StateImage)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    if (state.state == 1) R.drawable.ic_select_blue else R.drawable.ic_close_gray
                                )
                            )
                    }
                }
            }
        }

    }
}
