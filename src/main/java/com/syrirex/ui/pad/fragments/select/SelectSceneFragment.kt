/*
 * Lets the user pick a scene on a pad screen and routes on it: the family card starts the login
 * process, the agency card opens PadBindingActivity, and each then finishes the host activity. A
 * quick double tap on the vision test image starts demo mode through testStart. Each card click
 * tags the crash report with a scene value and logs an analytics event before it navigates.
 * Results for request code 20027 show a short Snackbar.
 */
package com.syrirex.ui.pad.fragments.select

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.amp
import com.syrirex.common.isFastDoubleClick
import com.syrirex.common.testStart
import com.syrirex.ui.pad.activitys.PadBindingActivity
import com.google.android.material.snackbar.Snackbar
import com.tencent.bugly.crashreport.CrashReport
import org.koin.android.ext.android.inject

class SelectSceneFragment : Fragment() {
    /**
     * Time of the tap that opened the current double-tap window; because it starts at 0, the first
     * tap can never trigger demo mode.
     */
    private var firstPressedTime = 0L
    private val authenticator: Authenticator by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_pad_select_sence, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatImageView>(R.id.visionTest).run {
            setOnClickListener {
                amp().logEvent("click start demo mode")
                // Demo mode starts only on a second tap within 500 ms
                if ((System.currentTimeMillis() - firstPressedTime) < 500) {
                    this@SelectSceneFragment.testStart()
                } else {
                    // A tap that starts demo mode leaves this value untouched, so the window stays
                    // anchored at the earlier tap: with 1000 stored, a tap at 1300 starts demo
                    // mode, and a tap at 1700 (a gap of 700) only stores 1700.
                    firstPressedTime = System.currentTimeMillis()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<CardView>(R.id.familyCard).run {
            setOnClickListener {
                // A click for which isFastDoubleClick returns true is dropped entirely, with no
                // crash tag, event or navigation.
                if (!this@SelectSceneFragment.isFastDoubleClick()) {
                    CrashReport.putUserData(this@SelectSceneFragment.context, "scene", "family")
                    amp().logEvent("click family scene")
                    authenticator.startLoginProcess(activity!!)
                    activity?.finish()
                }
            }
        }
        requireView().findViewById<CardView>(R.id.agencyCard).run {
            setOnClickListener {
                if (!this@SelectSceneFragment.isFastDoubleClick()) {
                    CrashReport.putUserData(this@SelectSceneFragment.context, "scene", "screening")
                    amp().logEvent("click agency scene")
                    startActivity(Intent(this@SelectSceneFragment.context!!, PadBindingActivity::class.java))
                    activity?.finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 20027) {
            // Any other request code, a result other than RESULT_OK, or null data shows nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Snackbar.make(view!!, "演示模式，暂不支持上传数据", Snackbar.LENGTH_SHORT).show()
            }
        }
    }
}
