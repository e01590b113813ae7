/*
 * Shows a version-1 profile report as a screen of child card fragments, and blurs them whenever
 * there is no usable report. The arguments set by newInstance give the profile id and a flag. When
 * the flag is set, the fragment asks V1ProfileDetailsViewModel to load and refresh that profile;
 * otherwise it only applies the blur. Each profile emission fills the user info card, then either
 * shows the report and removes the blur or applies the blur again.
 */
package com.syrirex.ui.mobile.fragments.report.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.syrirex.R
import com.syrirex.common.addBlurCover
import com.syrirex.common.amp
import com.syrirex.common.getAge
import com.syrirex.common.handleException
import com.syrirex.common.removeBlurry
import com.syrirex.common.safeObserver
import com.syrirex.repo.data.entities.Profile
import com.syrirex.ui.mobile.fragments.report.cards.proposalCard.ProposalCard
import com.syrirex.ui.mobile.fragments.reportCards.predictionCard.V1PredictionCardFragment
import com.syrirex.ui.mobile.fragments.reportCards.userInfoCard.V1UserInfoCardFragment
import com.bumptech.glide.Glide
import com.lorretec.api.model.RespAEyeReport

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class V1ProfileDetailsFragment : Fragment() {

    private val viewModel: V1ProfileDetailsViewModel by viewModel()
    /**
     * Defaults to -1 when there are no arguments; newInstance always supplies both keys.
     */
    private var profileId: Long = -1
    /**
     * Only when true are the view model's load and refresh called; when false, every entry point
     * just blurs the cards.
     */
    private var isBingDing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profileId = arguments?.getLong(IN_PROFILE_ID) ?: -1
        isBingDing = arguments?.getBoolean(IS_BANG_DING) ?: false
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_details_version1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatCheckBox>(R.id.vIsUseful).setOnCheckedChangeListener { _, isChecked ->
            amp().logEvent("user click report useful: $isChecked")

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (isBingDing) {
            viewModel.loadProfileReportById(profileId)
        } else {
            addBlurry()
        }
        viewModel.error.observe(this, safeObserver { e: Throwable ->
            context?.let {
                it.handleException(e)
            }
        })
        viewModel.profile.observe(this, Observer<Profile> { profile ->
            profile?.let {
                // Any exception here ends in the blurred state, such as a failed child-card cast
                // or the missing-prediction throw in showDetails. For example, a report with a
                // null v1Prediction takes its age from the birthday, then showDetails throws and
                // the catch blurs the cards.
                try {
                    // Falls back to the birthday-derived age whenever the report or its v1
                    // prediction is missing.
                    val age = if (profile.report?.v1Prediction != null) {
                        profile.report!!.age
                    } else {
                        profile.birthday.getAge()
                    }
                    val userInfoCard =
                            childFragmentManager.findFragmentById(R.id.basicInfoCard) as V1UserInfoCardFragment
                    userInfoCard.setData(age, profile)
                    if (profile.report == null) {
                        Timber.e("report：：：${profile.report} ")
                        addBlurry()
                    } else {
                        // Details are filled before the blur is removed, so a throw in showDetails
                        // leaves the blur on.
                        profile.report!!.let {
                            showDetails(it)
                            removeBlurry()
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("show profile error")
                    e.printStackTrace()
                    addBlurry()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // onStart follows onActivityCreated, so each return to the foreground refreshes after the
        // observers are attached.
        refresh()
    }

    /**
     * Hide and show transactions do not rerun onStart, so becoming visible again triggers a
     * refresh here as well.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refresh()
        }
    }

    /**
     * Starts the view model's refresh job and ignores the returned Job; when the flag is false it
     * blurs instead.
     */
    private fun refresh() {
        if (isBingDing) {
            viewModel.refreshProfileReport(profileId = profileId)
        } else {
            addBlurry()
        }
    }


    /**
     * 解除高斯模糊
     */
    private fun removeBlurry() {
        // Passes the summary card to the removeBlurry helper imported from common; the prediction
        // and proposal cards clear their own blur.
        with(requireView()) {
            removeBlurry(findViewById<CardView>(R.id.summaryCard))
        }

        with(childFragmentManager.findFragmentById(R.id.predictionCard) as V1PredictionCardFragment) {
            this.removeBlur()
        }

        with(childFragmentManager.findFragmentById(R.id.proposalCard) as ProposalCard) {
            this.removeBlur()
        }

    }

    /**
     * Reverses removeBlurry: it covers the summary card and tells the prediction and proposal
     * cards to show their blur. The casts require those ids to hold these card types.
     */
    private fun addBlurry() {
        with(requireView()) {
            addBlurCover(findViewById<CardView>(R.id.summaryCard))
        }
        with(childFragmentManager.findFragmentById(R.id.predictionCard) as V1PredictionCardFragment) {
            this.showBlur()
        }

        with(childFragmentManager.findFragmentById(R.id.proposalCard) as ProposalCard) {
            this.showBlur()
        }
    }


    /**
     * Throws IllegalStateException when the report has no v1 prediction. The proposals section is
     * shown only when proposals is non-null and is set to GONE otherwise; then Glide loads the tip
     * image into its view.
     */
    private fun showDetails(report: RespAEyeReport) {
        with(childFragmentManager.findFragmentById(R.id.predictionCard) as V1PredictionCardFragment) {
            this.setDataBy(report.age, report.v1Prediction
                    ?: throw IllegalStateException("Missing prediction on report version 1"))
        }
        if (report.proposals != null) {
            val proposalCard = childFragmentManager.findFragmentById(R.id.proposalCard) as ProposalCard
            proposalCard.showProposals(report.proposals!!)
            val proposalCards = requireView()
                    .findViewById<ConstraintLayout>(R.id.proposalCards)

            proposalCards.visibility = View.VISIBLE
        } else {
            val proposalCards = requireView()
                    .findViewById<ConstraintLayout>(R.id.proposalCards)
            proposalCards.visibility = View.GONE
        }


        Glide.with(this)
                .load(report.tipImage)
                .into(requireView().findViewById<AppCompatImageView>(R.id.tipImage));


    }

    companion object {
        private const val IN_PROFILE_ID = "profile id"
        private const val IS_BANG_DING = "is bangding aeye"

        /**
         * The keys are private, so this factory is the way to set both arguments that onCreate
         * reads.
         */
        fun newInstance(profileId: Long, isbangding: Boolean) =
                V1ProfileDetailsFragment().apply {
                    arguments = bundleOf(IN_PROFILE_ID to profileId, IS_BANG_DING to isbangding)
                }
    }
}
