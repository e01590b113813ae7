/*
 * Fills the shared tutorial gesture layout with the swipe-right title and tip. The up, down, left
 * and stop pages inflate the same layout and differ only in the two texts set in onViewCreated.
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
 * Tutorial page: the letter opens to the right; swipe right.
 */
class TutorialGestureRightFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_tutorial_gesture, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The texts are set in code after inflation, so one layout serves every direction; they
        // replace whatever the layout holds.
        view.findViewById<TextView>(R.id.tutorialGestureTitle).text = "向右滑动"
        view.findViewById<TextView>(R.id.tutorialGestureTips).text = "E字开口朝右，请在屏幕上向右滑动"
    }
}
