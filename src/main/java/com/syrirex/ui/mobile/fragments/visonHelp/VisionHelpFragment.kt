/*
 * Shows a patient's vision scores and links to the play and training screens. The host calls
 * setData with a patient id and a front-page response. setData fills the score texts and stores
 * the id, which is later sent to the training activity. A full-screen popup explaining the score
 * is built just before the description text first draws, and tapping that text toggles the popup.
 * Tapping the top image finishes the host activity.
 */
package com.syrirex.ui.mobile.fragments.visonHelp

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.view.doOnPreDraw
import androidx.core.widget.PopupWindowCompat
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.ui.mobile.activities.AeyeTrainingActivity
import com.syrirex.ui.mobile.activities.VisionPlayActivity
import com.lorretec.api.api.RespFrontPageReward

class VisionHelpFragment : Fragment() {

    /**
     * Stays 0 until setData runs; the training intent carries whatever value is stored when the
     * button is tapped.
     */
    private var patientId: Long = 0
    /**
     * Set by setData: true when exercise_score is 0 or less, false when it is positive.
     */
    private var isTraining:Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vision_help, container, false)
    }

    /**
     * Reads the fragment's view, so it must be called after onCreateView has returned one. A null
     * vision value on either eye shows a fallback string. For example, exercise_score 0 shows the
     * not-trained status and sets isTraining true, while 15 shows the trained status and sets it
     * false.
     */
    @SuppressLint("SetTextI18n")
    fun setData(patientId: Long, resp: RespFrontPageReward.RespFrontPage) {
        this.patientId = patientId
        view!!.findViewById<TextView>(R.id.totalScore).setText("${resp.score}分")
        view!!.findViewById<TextView>(R.id.textView45).setText(resp.score_detail.right.vision?:"未知")
        view!!.findViewById<TextView>(R.id.textView49).setText("右眼${resp.score_detail.right.score}分")
        view!!.findViewById<TextView>(R.id.textView46).setText(resp.score_detail.left.vision?:"未知")
        view!!.findViewById<TextView>(R.id.textView48).setText("左眼${resp.score_detail.left.score}分")
        view!!.findViewById<TextView>(R.id.textView50).setText("${resp.score_detail.exercise_score}")
        if (resp.score_detail.exercise_score > 0){
            view!!.findViewById<TextView>(R.id.todayTrainingStatus).text = "今日已训练"
            isTraining = false
        }else{
            view!!.findViewById<TextView>(R.id.todayTrainingStatus).text = "今日未训练"
            isTraining = true
        }

    }

    @SuppressLint("InflateParams")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view?.let { rootView ->
            rootView.findViewById<ImageView>(R.id.imageView).setOnClickListener {
                activity?.finish()
            }

            // Runs once, just before the first draw, so the popup and the toggle listener do not
            // exist until then.
            rootView.findViewById<TextView>(R.id.scoreDescription).doOnPreDraw {
                // Tracks whether the next tap opens the popup (true) or dismisses it (false). It
                // is captured by the listener below.
                var isOpenPopup = true
                val inflate = LayoutInflater.from(context)
                val view = inflate.inflate(R.layout.pro_layout_content, null)
                val popupWindow = PopupWindow(view)
                // A touch outside the popup also dismisses it.
                popupWindow.isOutsideTouchable = true
                popupWindow.height = WindowManager.LayoutParams.MATCH_PARENT
                popupWindow.width = WindowManager.LayoutParams.MATCH_PARENT
                view.findViewById<Button>(R.id.back).setOnClickListener {
                    popupWindow.dismiss()
                }
                rootView.findViewById<TextView>(R.id.scoreDescription).setOnClickListener {
                    if (isOpenPopup){
                        isOpenPopup = false
                        // Anchors the popup below the toolbar title with zero offsets.
                        PopupWindowCompat.showAsDropDown(popupWindow, this@VisionHelpFragment.view!!.findViewById(R.id.toolbar_title), 0, 0, Gravity.CENTER)
                    }else{
                        isOpenPopup = true
                        popupWindow.dismiss()
                    }
                }
            }

            rootView.findViewById<Button>(R.id.button2).setOnClickListener {
                // The play activity is started without extras.
                val intent = Intent(context, VisionPlayActivity::class.java)
                startActivity(intent)
            }

            rootView.findViewById<TextView>(R.id.goTraining).setOnClickListener {
                val intent = Intent(context, AeyeTrainingActivity::class.java)
                // The key contains a space, so the training activity must read exactly "patient
                // id".
                intent.putExtra("patient id",  patientId)
                startActivity(intent)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onStart() {
        super.onStart()

    }


}
