/*
 * A report card that shows one eye's treatment proposals. showProposals wires the eye tab so that
 * tab 0 renders the right-eye list and tab 1 the left-eye list. For the chosen list, showProposal
 * loads the proposal names into a shared bottom-sheet wheel picker and renders the first proposal;
 * submitting the picker renders the picked one. All rendering goes through requireView, so calls
 * are valid only once onCreateView has run.
 */
package com.syrirex.ui.mobile.fragments.report.cards.proposalCard

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.ui.view.AEyeItemView
import com.syrirex.ui.view.AEyeTabView
import com.aigestudio.wheelpicker.WheelPicker
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lorretec.api.model.Proposal
import com.lorretec.api.model.RespAEyeReportProposals

import java.text.DecimalFormat

class ProposalCard : Fragment() {
    /**
     * The dialog is created on first access and then reused for both eyes. Each showProposal call
     * replaces its wheel data and submit listener.
     */
    private val proposalPicker: BottomSheetDialog by lazy {
        BottomSheetDialog(context!!).apply {
            layoutInflater.inflate(
                R.layout.dialog_picker,
                view as ViewGroup,
                false
            ).also { view ->
                view.findViewById<TextView>(R.id.dialogCancel).setOnClickListener {
                    // Cancel only closes the sheet and leaves the shown proposal unchanged.
                    amp().logEvent("click cancel to dismiss picker")
                    dismiss()
                }
                setContentView(view)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_proposal, container, false)
    }

    /**
     * Setting the listener does not render anything by itself. The existing line below that
     * re-applies the tab triggers the first render.
     */
    fun showProposals(proposals: RespAEyeReportProposals) {
        requireView().findViewById<AEyeTabView>(R.id.eyeSwitch).apply {
            onTabChangedListener = { index: Int, _: String ->
                when (index) {
                    // Any index other than 0 or 1 falls to else and leaves the card as it is.
                    0 -> showProposal(proposals.right)
                    1 -> showProposal(proposals.left)
                    else -> Unit
                }
            }
            // Re-apply the current tab so the listener renders it
            selectedIndex = selectedIndex
        }
    }

    fun showBlur() {
        // GONE also removes the card's space from the layout, not just its pixels.
        view?.visibility = View.GONE
    }

    fun removeBlur() {
        view?.visibility = View.VISIBLE
    }

    private fun showProposal(proposals: List<Proposal>) {
        // The content view is set inside the lazy initializer, so this lookup resolves once
        // proposalPicker has been touched.
        val wheelPicker = proposalPicker.findViewById<WheelPicker>(R.id.wheelPicker)!!
        // Wheel rows follow the list order, so wheel position N maps to proposals[N].
        wheelPicker.setData(proposals.map { proposal -> proposal.name })
        proposalPicker.findViewById<TextView>(R.id.dialogSubmit)!!.setOnClickListener {
            proposalPicker.dismiss()
            // The position is read at click time from the list captured by the latest tab. For
            // example, with [A, B, C] and the wheel on 2, C is shown.
            val selectedPosition =
                proposalPicker.findViewById<WheelPicker>(R.id.wheelPicker)!!.currentItemPosition
            show(proposals[selectedPosition])
        }
        // This throws NoSuchElementException if the list is empty.
        show(proposal = proposals.first())
    }

    @SuppressLint("SetTextI18n")
    private fun show(proposal: Proposal) {
        requireView().findViewById<AEyeItemView>(R.id.vProposalSelector).value = proposal.name
        // The pattern prefixes positives and zero with "+". For example, 0.25 gives "+0.25D" and
        // -1.5 gives "-1.50D".
        requireView().findViewById<AppCompatTextView>(R.id.vCurrentDiopterValue).text =
            DecimalFormat("+0.00;-0.00").format(proposal.diopter) + "D"
        requireView().findViewById<AppCompatTextView>(R.id.vProposalDesc).text =
            proposal.description
        requireView().findViewById<AppCompatTextView>(R.id.vDiopterOf17YearsOldIfYouTakeProposal).text =
            DecimalFormat("+0.00;-0.00").format(proposal.diopterOfUsingWhen17yearsOld) + "D"
        requireView().findViewById<AppCompatTextView>(R.id.vDiopterOf17YearsOldIfYouNotTakeProposal).text =
            DecimalFormat("+0.00;-0.00").format(proposal.diopterOfNotUsingWhen17YearsOld) + "D"
        // Glide loads the image asynchronously and binds the request to this context.
        Glide.with(context!!)
            .load(proposal.predictionURL)
            .into(requireView().findViewById<AppCompatImageView>(R.id.vProposalPredictionImage))
        // The listener is reassigned on every show. It opens the same picker, whose submit action
        // belongs to the most recent list.
        requireView().findViewById<AEyeItemView>(R.id.vProposalSelector)
            .setOnClickListener { proposalPicker.show() }
    }
}
