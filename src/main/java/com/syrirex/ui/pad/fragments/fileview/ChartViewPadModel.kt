/*
 * Loads a patient's vision chart from a start date through the repository and publishes it as
 * LiveData: the current and first readings as they arrive, and the history as two aligned series,
 * left eye then right. checkTimes is filled alongside as axis labels by point position, so set
 * patientId first and read checkTimes once chartData has changed.
 */
package com.syrirex.ui.pad.fragments.fileview

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.repo.UserRepo
import com.github.mikephil.charting.data.Entry
import com.lorretec.api.api.RespChart
import java.text.SimpleDateFormat
import kotlinx.coroutines.Job

class ChartViewPadModel(private val repo: UserRepo) : UIViewModel() {

    /**
     * -1 means no profile is chosen, and getChartData throws until another id is set.
     */
    var patientId = -1L

    val checkTimes = arrayListOf<String>()

    private val _chartData = MutableLiveData<List<List<Entry>>>()
    private val _lastSight = MutableLiveData<RespChart.First>()
    private val _currentSight = MutableLiveData<RespChart.Current>()

    val lastSight: LiveData<RespChart.First> = _lastSight.asLiveData()

    val currentSight: LiveData<RespChart.Current> = _currentSight.asLiveData()

    val chartData: LiveData<List<List<Entry>>> = _chartData.asLiveData()

    @SuppressLint("SimpleDateFormat")
    fun getChartData(start_date: String): Job = launchTask {

        if (patientId == -1L) {
            throw IllegalStateException("Please select profile first")
        }

        // Cleared before the request, so labels from an earlier load are gone even if the call
        // fails.
        checkTimes.clear()
        val result = repo.getChartData(patientId, start_date)

        _currentSight.value = result.current
        _lastSight.value = result.first

        val datas = arrayListOf<List<Entry>>()
        val left = arrayListOf<Entry>()
        val right = arrayListOf<Entry>()

        val history = result.history

        // On an empty history, current and last sight are already posted, chartData gets two
        // empty series in place of the earlier ones, and checkTimes stays empty.
        if (history.isNullOrEmpty()) {
            _chartData.value = listOf(left, right)
            return@launchTask
        }

        // Only rows with both eyes are charted, and x is the series size before the add, so
        // positions have no gaps: rows A, B (no right value), C give A x 0 and C x 1, with their
        // labels at index 0 and 1.
        history.forEachIndexed { index, history ->

            if (!history.left.isNullOrEmpty() && !history.right.isNullOrEmpty()) {
                left.add(Entry(left.size.toFloat(), history.left!!.toFloat()))
                right.add(Entry(right.size.toFloat(), history.right!!.toFloat()))
                val sd = SimpleDateFormat("yyyy-MM-dd")
                val date = sd.parse("${history.check_time}")
                val sw = SimpleDateFormat("MM-dd")
                checkTimes.add(sw.format(date))
            }
        }
        // A fixed label is appended one past the last point's label.
        checkTimes.add("日期")

        datas.add(left)
        datas.add(right)
        _chartData.value = datas
    }
}
