/*
 * Shows a one-version vision-prediction card for an eye report, with one of two layouts. Which
 * layout is used depends on whether the report age is 3 to 6. setDataBy turns the per-eye fields
 * of a RespV1PredictionCard into ChildUIData or YoungerUIData and stores them in the lateinit
 * fields. It then calls invalidateUI, which shows the matching section and sets a listener on the
 * eye tab switch. That listener renders the right eye for tab 0 and the left eye for tab 1.
 * setDataBy calls requireView through invalidateUI, so it must only run after onCreateView has
 * produced a view.
 */
package com.syrirex.ui.mobile.fragments.reportCards.predictionCard

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.addBlurCover
import com.syrirex.common.isYoungerHealthy
import com.syrirex.common.removeBlurry
import com.syrirex.ui.view.AEyeTabView
import com.bumptech.glide.Glide
import com.lorretec.api.model.RespV1PredictionCard

import java.text.DecimalFormat

class V1PredictionCardFragment : Fragment() {

    /**
     * Chooses between the child section and the younger section. It starts true, so before
     * setDataBy runs, onViewCreated sets up the child layout with no data.
     */
    private var isShowChild: Boolean = true

    /**
     * Display-ready strings for one eye in the 3 to 6 age layout. Vision and diopter are already
     * formatted, and "/" marks a value the server sent as an empty string.
     */
    internal data class ChildUIData(
        val vision: String,
        val diopter: String,
        val conclusion: String,
        val compareResult: String,
        val suggestion: String,
        val predictImage: String
    )

    /**
     * Per-eye data for the younger layout. Health holds only the current diopter and a suggestion.
     * Myopia adds a conclusion, a predicted diopter and an image source for Glide.
     */
    internal sealed class YoungerUIData {
        data class Health(
            val diopter: Float,
            val suggestion: String
        ) : YoungerUIData()

        data class Myopia(
            val diopter: Float,
            val conclusion: String,
            val predictDiopter: Float,
            val predictImage: String
        ) : YoungerUIData()
    }

    /**
     * These four fields stay uninitialized until setDataBy fills the pair for the current layout.
     * The tab listeners check isInitialized so they do not throw before that.
     */
    internal lateinit var childLeftData: ChildUIData
    internal lateinit var childRightData: ChildUIData
    internal lateinit var youngerLeftData: YoungerUIData
    internal lateinit var youngerRightData: YoungerUIData


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //预测结果第一个版本
        return inflater.inflate(R.layout.fragment_card_vision_prediction_chart_version1, container, false)
    }

    /**
     * Sets up the sections and tab listener as soon as the view exists, so a later setDataBy only
     * needs to refresh them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        invalidateUI()
    }

    /**
     * Passes the root view to addBlurCover as a one-element vararg. This does nothing when the
     * fragment has no view, and it assumes the root is a ViewGroup.
     */
    fun showBlur() {
        view?.let { addBlurCover(*arrayOf<ViewGroup>(it as ViewGroup)) }
    }

    /**
     * Mirror of showBlur for removeBlurry, with the same null-view and ViewGroup behaviour.
     */
    fun removeBlur() {
        view?.let { removeBlurry(*arrayOf<ViewGroup>(it as ViewGroup)) }
    }

    /**
     * Rebuilds the visible section and the tab callback from isShowChild. Each call replaces the
     * previous listener, so only the layout chosen last responds to tab changes.
     */
    private fun invalidateUI() {
        if (isShowChild) {
            requireView().findViewById<View>(R.id.youngerContent).visibility = View.GONE
            requireView().findViewById<View>(R.id.childContent).visibility = View.VISIBLE
            // Tab 0 shows the right eye and tab 1 shows the left eye. Any other index is ignored.
            requireView().findViewById<AEyeTabView>(R.id.eyeSwitch).onTabChangedListener = { index, _ ->
                when (index) {
                    0 -> if (::childRightData.isInitialized) {
                        showChildContent(childRightData)
                    }
                    1 -> if (::childLeftData.isInitialized) {
                        showChildContent(childLeftData)
                    }
                    else -> { /*  nothing to do */
                    }
                }
            }

        } else {
            requireView().findViewById<View>(R.id.youngerContent).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.childContent).visibility = View.GONE
            // Same right-then-left tab mapping as the child branch, but it renders YoungerUIData.
            requireView().findViewById<AEyeTabView>(R.id.eyeSwitch).onTabChangedListener = { index, _ ->
                when (index) {
                    0 -> if (::youngerRightData.isInitialized) {

                        showYoungerContent(youngerRightData)
                    }
                    1 -> if (::youngerLeftData.isInitialized) {

                        showYoungerContent(youngerLeftData)
                    }
                    else -> { /*  nothing to do */
                    }
                }
            }
        }
        // Resets the switch to the first tab, the right eye, after each rebuild.
        requireView().findViewById<AEyeTabView>(R.id.eyeSwitch).selectedIndex = 0
    }


    /**
     * Converts the server response for one report into per-eye UI data, then refreshes the view.
     * Ages 3 to 6 inclusive use the child layout and every other age uses the younger layout. A
     * missing eye, or a field needed for the chosen layout, throws IllegalStateException before
     * invalidateUI runs. In that case isShowChild has already changed, and any fields assigned
     * earlier keep their values.
     */
    fun setDataBy(reportAge: Int, v1Prediction: RespV1PredictionCard) {
        isShowChild = reportAge in 3..6

        val leftEye = v1Prediction.leftEyePrediction
            ?: throw IllegalStateException("Missing left eye prediction information")
        val rightEye = v1Prediction.rightEyePrediction
            ?: throw IllegalStateException("Missing right eye prediction information")

        if (isShowChild) {
            // An empty string becomes "/". Otherwise the value is formatted to one decimal, so
            // "4.63" gives "4.6". Null or non-numeric text falls back to 0f and shows "0.0".
            // String.format uses the default locale, so the decimal separator can be a comma.
            val leftVision = if (leftEye.vision == "") "/" else String.format(
                "%.1f",
                leftEye.vision?.toFloatOrNull() ?: 0f
            )
            // Only an empty string maps to "/". Null or a non-numeric value gives "". The pattern
            // forces a sign: "0.75" gives "+0.75" and "-1.5" gives "-1.50".
            val leftDiopter =
                if (leftEye.diopter == "") "/" else leftEye.diopter?.toFloatOrNull()?.let {
                    // The sign is always written, so 0 formats as "+0.00".
                    DecimalFormat("+0.00;-0.00").format(it)
                } ?: ""
            val leftConclusion = leftEye.conclusion
                ?: throw IllegalStateException("child's left prediction conclusion is null or empty")
            val leftCompareResultToStandard =
                leftEye.compareResultToStandard
                    ?: throw IllegalStateException("child's left compare result to standard is null or empty")
            val leftSuggestion = leftEye.suggestion
                ?: throw IllegalStateException("child's left prediction suggestion is null or empty")
            val leftPredictImage = leftEye.predictImage
                ?: throw IllegalStateException("child's left predict image is missing")

            childLeftData = ChildUIData(
                vision = leftVision,
                diopter = leftDiopter,
                conclusion = leftConclusion,
                compareResult = leftCompareResultToStandard,
                suggestion = leftSuggestion,
                predictImage = leftPredictImage
            )

            // Same vision rule as the left eye: empty gives "/", and null or non-numeric gives
            // "0.0".
            val rightVision = if (rightEye.vision == "") "/" else String.format(
                "%.1f",
                rightEye.vision?.toFloatOrNull() ?: 0f
            )
            // Same diopter rule as the left eye: empty gives "/", null or non-numeric gives "",
            // and any other number gets an explicit sign.
            val rightDiopter =
                if (rightEye.diopter == "") "/" else rightEye.diopter?.toFloatOrNull()?.let {
                    DecimalFormat("+0.00;-0.00").format(it)
                } ?: ""
            val rightConclusion =
                rightEye.conclusion
                    ?: throw IllegalStateException("child's right prediction conclusion is null or empty")
            val rightCompareResultToStandard =
                rightEye.compareResultToStandard
                    ?: throw IllegalStateException("child's right compare result to standard is null or empty")
            val rightSuggestion =
                rightEye.suggestion
                    ?: throw IllegalStateException("child's right prediction suggestion is null or empty")
            val rightPredictImage =
                rightEye.predictImage
                    ?: throw IllegalStateException("child's right predict image is missing")

            childRightData = ChildUIData(
                vision = rightVision,
                diopter = rightDiopter,
                conclusion = rightConclusion,
                compareResult = rightCompareResultToStandard,
                suggestion = rightSuggestion,
                predictImage = rightPredictImage
            )
        } else {

            // In the younger layout, missing or non-numeric numbers all become 0f. A predicted
            // diopter of 0f later hides the prediction sentence.
            val leftVision = leftEye.vision?.toFloatOrNull() ?: 0f
            val rightVision = rightEye.vision?.toFloatOrNull() ?: 0f
            val leftDiopter = leftEye.diopter?.toFloatOrNull() ?: 0f
            val rightDiopter = rightEye.diopter?.toFloatOrNull() ?: 0f
            val leftPrediction = leftEye.predictDiopter?.toFloatOrNull() ?: 0f
            val rightPrediction = rightEye.predictDiopter?.toFloatOrNull() ?: 0f


            // The parsed vision picks the variant for each eye. Only the fields that variant needs
            // are required, so a Health eye may have no conclusion or image.
            val leftData = if (isYoungerHealthy(leftVision)) {
                val leftSuggestion = leftEye.suggestion
                    ?: throw IllegalStateException("younger's left health suggestion is null or empty")
                YoungerUIData.Health(
                    diopter = leftDiopter,
                    suggestion = leftSuggestion
                )
            } else {
                val leftConclusion = leftEye.conclusion
                    ?: throw IllegalStateException("younger's left prediction conclusion is null or empty")
                val leftPredictImage = leftEye.predictImage
                    ?: throw IllegalStateException("younger's left missing prediction image")
                YoungerUIData.Myopia(
                    diopter = leftDiopter,
                    conclusion = leftConclusion,
                    predictDiopter = leftPrediction,
                    predictImage = leftPredictImage
                )
            }
            youngerLeftData = leftData


            // The right eye is classified independently, so one eye can be Health while the other
            // is Myopia.
            val rightData = if (isYoungerHealthy(rightVision)) {
                val rightSuggestion = rightEye.suggestion
                    ?: throw IllegalStateException("younger's right health suggestion is null or empty")
                YoungerUIData.Health(
                    diopter = rightDiopter,
                    suggestion = rightSuggestion
                )
            } else {
                val rightConclusion = rightEye.conclusion
                    ?: throw IllegalStateException("younger's right prediction conclusion is null or empty")
                val rightPredictImage = rightEye.predictImage
                    ?: throw IllegalStateException("younger's right missing prediction image")
                YoungerUIData.Myopia(
                    diopter = rightDiopter,
                    conclusion = rightConclusion,
                    predictDiopter = rightPrediction,
                    predictImage = rightPredictImage
                )
            }
            youngerRightData = rightData
        }
        // Applies the new layout choice and resets the tab to the right eye.
        invalidateUI()
    }

    /**
     * Shows the health section or the myopia section, never both, and then fills the one that is
     * visible.
     */
    private fun showYoungerContent(data: YoungerUIData) {
        when (data) {
            is YoungerUIData.Health -> {
                requireView().findViewById<View>(R.id.healthContent).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.myopiaContent).visibility = View.GONE
                showYoungerHealth(data)
            }
            is YoungerUIData.Myopia -> {
                requireView().findViewById<View>(R.id.healthContent).visibility = View.GONE
                requireView().findViewById<View>(R.id.myopiaContent).visibility = View.VISIBLE
                showYoungerMyopia(data)
            }
        }

    }

    private fun showYoungerHealth(health: YoungerUIData.Health) {
        // The prefix "初步评估：" is five characters, so the span from 5 to the end colors only the
        // assessment text.
        requireView().findViewById<TextView>(R.id.conclusion).text =
            SpannableString("初步评估：视力健康").apply {
                setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.textColorDKBlue
                        )
                    ), 5, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
        // Hides the myopia diopter line so that a myopia eye shown earlier does not leave its
        // diopter text behind.
        requireView()
            .findViewById<View>(R.id.myopiaContent)
            .findViewById<TextView>(R.id.myopiaDiopterLine)
            .visibility = View.GONE
        // Formatted without a forced sign, unlike the child layout. For example, -1.5f gives
        // "-1.50" and 0.75f gives "0.75".
        val diopterText = String.format("%.2f", health.diopter)
        requireView()
            .findViewById<View>(R.id.healthContent)
            .findViewById<TextView>(R.id.healthDiopterLine)
            .apply {
                // "当前屈光度为" is six characters, so the color starts at the number and runs through
                // the trailing "D".
                text = SpannableString("当前屈光度为${diopterText}D").apply {
                    setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.textColorDKYellow
                            )
                        ), 6, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }
            }

        requireView()
            .findViewById<View>(R.id.healthContent)
            .findViewById<TextView>(R.id.suggestionLine)
            .apply {
                text = health.suggestion
            }
    }

    private fun showYoungerMyopia(myopia: YoungerUIData.Myopia) {
        // Uses the same five-character prefix as the health case, followed by the server
        // conclusion.
        requireView().findViewById<TextView>(R.id.conclusion).text =
            SpannableString("初步评估：${myopia.conclusion}").apply {
                setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.textColorDKBlue
                        )
                    ), 5, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }

        // Shows the line that a Health render hides.
        requireView().findViewById<View>(R.id.myopiaContent)
            .findViewById<TextView>(R.id.myopiaDiopterLine)
            .visibility = View.VISIBLE

        requireView().findViewById<View>(R.id.myopiaContent)
            .findViewById<TextView>(R.id.myopiaDiopterLine)
            .apply {
                val diopterText = String.format("%.2f", myopia.diopter)
                text = SpannableString("当前屈光度为${diopterText}D").apply {
                    setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.textColorDKYellow
                            )
                        ), 6, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }
            }
        // A predicted diopter of 0f, which includes a missing or unparsable value, hides the
        // sentence. Any other value, such as -3.25f, shows it with "-3.25D" colored.
        if (myopia.predictDiopter != 0f) {
            requireView().findViewById<View>(R.id.myopiaContent)
                .findViewById<TextView>(R.id.predictText).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.myopiaContent)
                .findViewById<TextView>(R.id.predictText).apply {
                    val predictText =
                        "如果没有及时进行近视防控措施\n您孩子在17岁时近视的屈光度可能会是：${
                            String.format(
                                "%.2f",
                                myopia.predictDiopter
                            )
                        }D"
                    text = SpannableString(predictText).apply {
                        setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.textColorDKYellow
                                )
                            ), predictText.indexOf('：') + 1, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                    }
                }
        } else {
            requireView().findViewById<View>(R.id.myopiaContent)
                .findViewById<TextView>(R.id.predictText).visibility = View.GONE
        }

        // The fixed suggestion text is written only when there is no prediction. When a prediction
        // exists, nothing here changes myopiaSuggestionLine.
        if (myopia.predictDiopter == 0f) {
            requireView().findViewById<View>(R.id.myopiaContent)
                .findViewById<TextView>(R.id.myopiaSuggestionLine)
                .apply {
                    text = "由于远视眼可通过孩子强有力的晶状体调节能力来代偿，建议前往正规的视光中心/医院检查更详细的屈光状态。"
                }
        }
        // Glide.with(this) ties the request to the fragment's lifecycle. The image is loaded into
        // the view inside the myopia section.
        Glide.with(this)
            .load(myopia.predictImage)
            .into(requireView().findViewById<View>(R.id.myopiaContent).findViewById<AppCompatImageView>(R.id.myopiaPredictImage))
    }

    /**
     * Fills the 3 to 6 age section for one eye. The conclusion view is looked up from the root, so
     * it is shared with the younger layout.
     */
    private fun showChildContent(data: ChildUIData) {
        requireView()
            .findViewById<TextView>(R.id.conclusion)
            .text = SpannableString("初步评估：${data.conclusion}").apply {
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.textColorDKBlue
                    )
                ),
                5,
                length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        // When the vision is a value, visionLine shows it. When the vision is "/", the same line
        // shows the diopter instead. For example, a vision of "/" with a diopter of "-1.50" reads
        // "当前屈光度为-1.50(D)".
        if (data.vision != "/") {
            requireView()
                .findViewById<View>(R.id.childContent)
                .findViewById<TextView>(R.id.visionLine)
                .apply {
                    // "当前视力为" is five characters, so the number and "(V)" are colored.
                    text = SpannableString("当前视力为${data.vision}(V)").apply {
                        setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.textColorDKYellow
                                )
                            ), 5, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                    }
                }
        } else {
            // Visibility is set only on this branch, so the vision branch relies on the line's
            // existing visibility.
            requireView()
                .findViewById<View>(R.id.childContent)
                .findViewById<TextView>(R.id.visionLine)
                .visibility = View.VISIBLE
            requireView()
                .findViewById<View>(R.id.childContent)
                .findViewById<TextView>(R.id.visionLine)
                .apply {
                    // The diopter here can be "/" or "" if the server omitted it. The span from 6
                    // still covers whatever follows the six-character prefix.
                    text = SpannableString("当前屈光度为${data.diopter}(D)").apply {
                        setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.textColorDKYellow
                                )
                            ), 6, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                    }
                }
        }


        requireView()
            .findViewById<View>(R.id.childContent)
            .findViewById<TextView>(R.id.compareToStandLine)
            .apply {
                // Only the server's compare result at the start of the text is colored, over the
                // range from 0 to its length. The fixed age-standard suffix is left uncolored.
                text = SpannableString("${data.compareResult}儿童3-6岁视力标准").apply {
                    setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.textColorDKYellow
                            )
                        ), 0, data.compareResult.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }
            }

        requireView()
            .findViewById<View>(R.id.childContent)
            .findViewById<TextView>(R.id.suggestion)
            .apply {
                text = data.suggestion
            }

        // Like the younger layout, the image is bound to the fragment lifecycle, here into the
        // child section's image view.
        Glide.with(this)
            .load(data.predictImage)
            .into(requireView().findViewById<View>(R.id.childContent).findViewById<AppCompatImageView>(R.id.childPredictImage))
    }
}
