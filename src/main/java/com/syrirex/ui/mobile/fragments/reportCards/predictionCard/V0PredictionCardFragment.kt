/*
 * Shows an eye prediction as one of two cards picked by age: ages 3 to 6 get the child card with a
 * vision figure, and ages 7 to 16 get the younger card with diopter figures. The prediction setter
 * and both cards' tab bars all pass a tab index to updateUI, where index 0 draws the right eye and
 * 1 the left. Each draw shows one card, hides the other, loads that eye's image with Glide and
 * sets a summary string whose numbers are coloured with spans. Every draw step calls requireView,
 * so drawing needs a created view.
 */
package com.syrirex.ui.mobile.fragments.reportCards.predictionCard

import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.ui.view.AEyeTabView
import com.bumptech.glide.Glide
import com.lorretec.api.model.RespAEyePredictionImage

class V0PredictionCardFragment : Fragment() {
    var prediction : RespAEyePredictionImage? = null
    set(value) {
        // Null or equal values are ignored, so a prediction once set is never cleared; redraw
        // happens whenever the fragment has a view.
        if (value != null && field != value){
            field = value
            if(view != null){
                // The eye index comes from the tab bar of the card this age shows.
                updateUI(requireView().findViewById<AEyeTabView>(if (value.age in 3..6) R.id.childTabs else R.id.youngerTabs).selectedIndex)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_card_vision_prediction_chart_version0, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both tab bars share one handler, and the listener's second argument is unused.
        requireView().findViewById<AEyeTabView>(R.id.childTabs).onTabChangedListener = {
            index, _ -> updateUI(index)
        }
        requireView().findViewById<AEyeTabView>(R.id.youngerTabs).onTabChangedListener = {
                index, _ -> updateUI(index)
        }
    }

    /**
     * Picks the eye from the tab index and the card from the age. Indices other than 0 and 1, or
     * ages outside 3..16, draw nothing; for example, age 8 with index 1 shows the younger card
     * with the left eye.
     */
    private fun updateUI(selectedIndex : Int){
        prediction?.also{
            when(selectedIndex){
                0 -> {
                    when(it.age){
                        in 3..6 -> showChildRightEyePrediction()
                        in 7..16 -> showYoungerRightEyePrediction()
                    }
                }
                1 -> {
                    when(it.age){
                        in 3..6 -> showChildLeftEyePrediction()
                        in 7..16 -> showYoungerLeftEyePrediction()
                    }
                }
            }
        }
    }

    /**
     * After either of these two helpers runs, exactly one card is visible.
     */
    private fun showYoungerCard(){
        requireView().findViewById<View>(R.id.youngerCard).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.childCard).visibility = View.GONE
    }
    private fun showChildCard(){
        requireView().findViewById<View>(R.id.youngerCard).visibility = View.GONE
        requireView().findViewById<View>(R.id.childCard).visibility = View.VISIBLE
    }
    /**
     * Formats the summary resource with the three values, then colours the current diopter yellow,
     * the predicted age red and the predicted diopter blue. For example, a diopter of -1.5 gives
     * the label "-1.50D" of length 6, so the yellow span covers offsets 9 to 15.
     */
    private fun getYoungerPredictDescription(diopter : Float, predictAge : Int, predictDiopter : Float) : SpannableString{
        val predictDescription = getString(R.string.rich_text_younger_prediction_summary, diopter, predictAge, predictDiopter)
        return SpannableString(predictDescription).also{ s ->
            val doLabel = "%.2fD".format(diopter)
            val predictAgeLabel = "%d岁".format(predictAge)
            val predictDiopterLabel = "%.2fD".format(predictDiopter)
            // The current diopter value starts at a fixed position in the summary text
            var s_s = 9
            var s_e = s_s + doLabel.length
            s.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textColorDKYellow)), s_s, s_e, 0)
            // The search uses the age with its suffix, but only the digits are coloured; an age of
            // 12 gives a two-character span.
            s_s = predictDescription.indexOf(predictAgeLabel)
            s_e = s_s + predictAge.toString().length
            s.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textColorDKRed)), s_s, s_e, 0)
            // The predicted diopter label is taken to end the text, so its span is counted back
            // from the end by the label's length.
            s_s = predictDescription.length - predictDiopterLabel.length
            s_e = predictDescription.length
            s.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textColorDKBlue)), s_s, s_e, 0)
        }
    }

    /**
     * Colours the vision label yellow and a fixed two-character word blue, finding both by
     * searching the formatted text. For example, a vision of 0.8 is searched as "0.8(v)".
     */
    private fun getChildPredictDescription(vision : Float, age : Int) : SpannableString{
        val predictDescription = getString(R.string.rich_text_child_prediction_summary, vision, age)
        return SpannableString(predictDescription).also{ s ->
            val doLabel = "%.1f(v)".format(vision)
            var s_s = predictDescription.indexOf(doLabel)
            var s_e = s_s + doLabel.length
            s.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textColorDKYellow)), s_s, s_e, 0)
            s_s= predictDescription.indexOf("符合")
            s_e = s_s + 2
            s.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.textColorDKBlue)), s_s, s_e, 0)
        }
    }

    /**
     * The right eye reads the r-prefixed image and diopters, while the predicted age is shared by
     * both eyes.
     */
    private fun showYoungerRightEyePrediction(){
        prediction?.also{
            showYoungerCard()
            Glide.with(requireView()).load(it.rImageUrl).into(requireView().findViewById<ImageView>(R.id.youngerPredictImage))
            requireView().findViewById<TextView>(R.id.youngerPredictRichResult).text = getYoungerPredictDescription(it.rDiopter, it.predictAge, it.rPredictDiopter)
        }
    }
    /**
     * This mirrors the right-eye version with the l-prefixed image and diopters, drawing into the
     * same views.
     */
    private fun showYoungerLeftEyePrediction(){
        prediction?.also{
            showYoungerCard()
            Glide.with(requireView()).load(it.lImageUrl).into(requireView().findViewById<ImageView>(R.id.youngerPredictImage))
            requireView().findViewById<TextView>(R.id.youngerPredictRichResult).text = getYoungerPredictDescription(it.lDiopter, it.predictAge, it.lPredictDiopter)
        }
    }

    /**
     * The child card passes the prediction's own age, not predictAge, into its summary.
     */
    private fun showChildLeftEyePrediction(){
        prediction?.also{
            showChildCard()
            Glide.with(requireView()).load(it.lImageUrl).into(requireView().findViewById<ImageView>(R.id.childPredictChartImage))
            requireView().findViewById<TextView>(R.id.childPredictRichResult).text = getChildPredictDescription(it.lVision, it.age)
        }
    }
    /**
     * This mirrors the left-eye version with the r-prefixed image and vision, drawing into the
     * same child views.
     */
    private fun showChildRightEyePrediction(){
        prediction?.also{
            showChildCard()
            Glide.with(requireView()).load(it.rImageUrl).into(requireView().findViewById<ImageView>(R.id.childPredictChartImage))
            requireView().findViewById<TextView>(R.id.childPredictRichResult).text = getChildPredictDescription(it.rVision, it.age)
        }
    }
}
