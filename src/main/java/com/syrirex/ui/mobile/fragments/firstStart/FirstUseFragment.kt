/*
 * Shows the first-use screen with two buttons. One opens the help video activity and the other
 * opens the vision test steps activity. Each button logs a named event through amp() before it
 * starts its activity.
 */
package com.syrirex.ui.mobile.fragments.firstStart

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.ui.mobile.activities.HelpVideoPlayActivity
import com.syrirex.ui.mobile.activities.VTStepsActivity
import com.syrirex.ui.view.AEyeButton

/**
 * 第一次使用教程：还没有档案或报告时显示，引导用户观看使用视频或开始检测。
 */
class FirstUseFragment : Fragment() {

    /**
     * The view is inflated without being attached to the container, because the fragment manager
     * adds it there itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_first_use, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The log call comes before startActivity, so the event is recorded on each tap even when
        // the launch does not complete.
        view.findViewById<AEyeButton>(R.id.firstUseHelpVideo).setOnClickListener {
            amp().logEvent("click help video")
            startActivity(Intent(context, HelpVideoPlayActivity::class.java))
        }
        view.findViewById<AEyeButton>(R.id.firstUseStartTest).setOnClickListener {
            amp().logEvent("click start vision test")
            startActivity(Intent(context, VTStepsActivity::class.java))
        }
    }
}
