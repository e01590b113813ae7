/*
 * Fills the shared tutorial gesture layout with the double-tap title and tip. The four swipe pages
 * inflate the same layout and differ only in the two texts set in onViewCreated.
 */
package com.syrirex.ui.mobile.fragments.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syrirex.R

/**
 * Tutorial page: when the letter cannot be seen, double-tap (the stop gesture).
 */
class TutorialGestureStopFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_tutorial_gesture, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The texts are set in code after inflation, so one layout serves this page and the swipe
        // pages; they replace whatever the layout holds.
        view.findViewById<TextView>(R.id.tutorialGestureTitle).text = "看不清"
        view.findViewById<TextView>(R.id.tutorialGestureTips).text = "看不清E字开口方向时，请双击屏幕"
    }
}
