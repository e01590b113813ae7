/*
 * Shows a patient's left- and right-eye vision history as a two-line chart, with three toggles
 * that pick a range of one week, one month or twelve months back from today. create(id) stores the
 * patient id in the view model and asks for data starting seven days ago. Each toggle marks itself
 * selected, empties the chart and asks the view model for data starting at a yyyy-MM-dd date.
 * Results come back through three LiveData observed in onActivityCreated: lastSight and
 * currentSight fill text fields, and chartData becomes two line datasets drawn with x labels taken
 * from viewModel.checkTimes.
 */
package com.syrirex.ui.pad.fragments.fileview

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.syrirex.R
import com.syrirex.common.amp
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ChartViewFragment : Fragment() {

    /**
     * Supplied through Koin. Its patientId and checkTimes are state that this fragment reads and
     * writes alongside the LiveData it observes.
     */
    private val viewModel: ChartViewPadModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chart, container, false)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The week toggle starts selected because create requests the seven-day range by default.
        setBgAndColor(requireView().findViewById(R.id.nearlyAWeek))

        requireView().findViewById<TextView>(R.id.nearlyAWeek).setOnClickListener {
            amp().logEvent("click nearly a week")
            setBgAndColor(requireView().findViewById(R.id.nearlyAWeek))
            // Clearing empties the chart at once, so the old range is not shown while the new
            // request is pending. The chartData observer redraws it when data arrives.
            requireView().findViewById<LineChart>(R.id.chartLine).clear()
            requireView().findViewById<LineChart>(R.id.chartLine).invalidate()

            // The start date is formatted in the device's default time zone, so it is the local
            // calendar day seven days before now.
            val format = SimpleDateFormat("yyyy-MM-dd")
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.DATE, -7)
            val date = calendar.time
            viewModel.getChartData(format.format(date))
        }
        requireView().findViewById<TextView>(R.id.nearlyOneMonth).setOnClickListener {
            amp().logEvent("click nearly one month")
            setBgAndColor(requireView().findViewById(R.id.nearlyOneMonth))
            requireView().findViewById<LineChart>(R.id.chartLine).clear()
            requireView().findViewById<LineChart>(R.id.chartLine).invalidate()

            val format = SimpleDateFormat("yyyy-MM-dd")
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            // Calendar clamps the day when the earlier month is shorter. For example, one month
            // back from the 31st lands on the 30th of a 30-day month.
            calendar.add(Calendar.MONTH, -1)
            val date = calendar.time

            viewModel.getChartData(format.format(date))
        }

        requireView().findViewById<TextView>(R.id.nearlyAYear).setOnClickListener {
            amp().logEvent("click nearly a year")
            setBgAndColor(requireView().findViewById(R.id.nearlyAYear))
            requireView().findViewById<LineChart>(R.id.chartLine).clear()
            requireView().findViewById<LineChart>(R.id.chartLine).invalidate()

            val format = SimpleDateFormat("yyyy-MM-dd")
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            // This goes back twelve months and clamps the day the same way as the one-month range.
            calendar.add(Calendar.MONTH, -12)
            val date = calendar.time

            viewModel.getChartData(format.format(date))
        }

    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are registered with the fragment as lifecycle owner. They run on the main
        // thread, so they can touch views directly.
        viewModel.lastSight.observe(this, Observer {
            it?.also {
                // The value is shown with one decimal, for example 5 shows as 5.0. String.format
                // uses the default locale, so some locales show a comma instead of a point.
                // left_eye and right_eye must be non-null, or the !! throws. The blue and orange
                // colours match the chart line colours set below.
                requireView().findViewById<TextView>(R.id.fastLeftEyeVisionValue).text =
                    HtmlCompat.fromHtml(
                        "<font color='#007ADA'>${String.format(
                            "%.1f",
                            it.left_eye!!.toFloat()
                        )}</font> 左眼", FROM_HTML_MODE_LEGACY
                    )
                requireView().findViewById<TextView>(R.id.fratRightEyeVisionValue).text =
                    HtmlCompat.fromHtml(
                        "<font color='#FF9800'>${String.format(
                            "%.1f",
                            it.right_eye!!.toFloat()
                        )}</font> 右眼", FROM_HTML_MODE_LEGACY
                    )
            }
        })

        // Same formatting as lastSight, written to the second pair of vision fields.
        viewModel.currentSight.observe(this, Observer {
            it?.also {
                requireView().findViewById<TextView>(R.id.leftEyeVisionValue).text =
                    HtmlCompat.fromHtml(
                        "<font color='#007ADA'>${String.format("%.1f", it.left_eye!!.toFloat())}</font> 左眼",
                        FROM_HTML_MODE_LEGACY
                    )
                requireView().findViewById<TextView>(R.id.rightEyeVisionValue).text =
                    HtmlCompat.fromHtml(
                        "<font color='#FF9800'>${String.format(
                            "%.1f",
                            it.right_eye!!.toFloat()
                        )}</font> 右眼",
                        FROM_HTML_MODE_LEGACY
                    )
            }
        })

        // The first list in the emitted value is drawn as the left eye and the last as the right
        // eye. If only one list is emitted, both lines show the same data.
        viewModel.chartData.observe(this, Observer {
            it?.also {
                val lineData: MutableList<LineDataSet> = mutableListOf()
                lineData.add(generateLineData(it.first(), "左眼", Color.parseColor("#007ADA")))
                lineData.add(generateLineData(it.last(), "右眼", Color.parseColor("#FF9800")))
                drawChart(LineData(lineData), viewModel.checkTimes)
                // Both axes animate linearly over 500 ms, so the lines grow upward and across
                // together.
                requireView().findViewById<LineChart>(R.id.chartLine)
                    .animateY(500, Easing.EasingOption.Linear)
                requireView().findViewById<LineChart>(R.id.chartLine)
                    .animateX(500, Easing.EasingOption.Linear)

                requireView().findViewById<LineChart>(R.id.chartLine).invalidate()
            }
        })
    }

    @SuppressLint("SimpleDateFormat")
    fun create(id: Long) {
        viewModel.patientId = id
        val format = SimpleDateFormat("yyyy-MM-dd")
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.DATE, -7)
        val date = calendar.time
        viewModel.getChartData(format.format(date))
    }

    /**
     * Builds a smoothed line with no point markers, three units wide, in the given colour.
     */
    private fun generateLineData(data: List<Entry>, label: String, color: Int): LineDataSet {
        val set = LineDataSet(data, label)
        set.color = color
        set.setDrawCircles(false)
        set.setDrawCircleHole(false)
        set.lineWidth = 3f
        set.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
        return set
    }

    /**
     * Styles the chart and attaches the data. The x axis is index-based: IndexAxisValueFormatter
     * labels x value i with times[i], so entry x values are expected to be positions in times.
     * With granularity 1 and the label count set to times.size, each position gets exactly one
     * label. For example, three check times give labels at x 0, 1 and 2.
     */
    private fun drawChart(data: LineData, times: List<String>) {
        requireView().findViewById<LineChart>(R.id.chartLine).apply {
            axisRight.isEnabled = false
            axisLeft.apply {
                textColor = Color.parseColor("#9B9B9B")
                gridColor = Color.parseColor("#E4E9EE")
                isEnabled = true
            }
            xAxis.apply {
                textColor = Color.parseColor("#9B9B9B")
                gridColor = Color.parseColor("#E4E9EE")
                axisMinimum = 0f
                setDrawAxisLine(true)
                setDrawLabels(true)
                textSize = 11f
                setLabelCount(times.size, false)
                position = XAxis.XAxisPosition.BOTTOM
                granularity = 1f
            }
            legend.apply {
                isEnabled = true
                textColor = Color.BLACK
                form = Legend.LegendForm.LINE
                horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                verticalAlignment = Legend.LegendVerticalAlignment.TOP
                orientation = Legend.LegendOrientation.HORIZONTAL
                yEntrySpace = 20f
                formSize = 7f
                xEntrySpace = 20f
            }
            description = Description().apply {
                isEnabled = false
            }
            // Turns off the value text drawn above each point for both datasets.
            data.apply {
                setDrawValues(false)
            }
            // Setting data here makes the chart recompute its axis ranges. The caller then
            // animates and invalidates it.
            this.data = data
            // The formatter is replaced on every draw, so the labels always match the checkTimes
            // passed for this dataset.
            xAxis?.apply {
                valueFormatter = IndexAxisValueFormatter(times)
            }
        }
    }

    /**
     * Resets all three range toggles to unselected, with hovered off and the dimmed text colour,
     * then marks only the given one with hovered on and white text. This way exactly one range
     * shows as chosen. It reads context!!, so it must run while the fragment is attached.
     */
    private fun setBgAndColor(textView: TextView) {

        requireView().findViewById<TextView>(R.id.nearlyAWeek).isHovered = false
        requireView().findViewById<TextView>(R.id.nearlyAWeek).setTextColor(
            ContextCompat.getColor(
                context!!,
                R.color.textColordda
            )
        )

        requireView().findViewById<TextView>(R.id.nearlyOneMonth).isHovered = false
        requireView().findViewById<TextView>(R.id.nearlyOneMonth).setTextColor(
            ContextCompat.getColor(
                context!!,
                R.color.textColordda
            )
        )

        requireView().findViewById<TextView>(R.id.nearlyAYear).isHovered = false
        requireView().findViewById<TextView>(R.id.nearlyAYear).setTextColor(
            ContextCompat.getColor(
                context!!,
                R.color.textColordda
            )
        )

        textView.isHovered = true
        textView.setTextColor(ContextCompat.getColor(context!!, R.color.upsdk_white))
    }
}
