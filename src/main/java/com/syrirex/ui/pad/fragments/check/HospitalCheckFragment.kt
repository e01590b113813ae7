/*
 * Shows a patient's name and sex with a looping animation, then launches VTGamePadActivity for a
 * vision test when the layout is touched or when the BLE helper delivers a message. Both paths
 * build the same intent, with the measuring label chosen by the checkbox id given to create. A
 * successful result under request code 20026 is passed on to the host activity through setResult
 * before it finishes. Any other result also finishes the host with RESULT_OK and an empty intent.
 * create has to run before the view is built, because onViewCreated reads the fields it sets.
 */
package com.syrirex.ui.pad.fragments.check

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.bleErrAutoTost
import com.syrirex.common.getBleHelper
import com.syrirex.common.getScenesCodeVue
import com.syrirex.common.getScreeningDistance
import com.syrirex.common.isFastDoubleClick
import com.syrirex.ui.pad.activitys.VTGamePadActivity
import com.lorretec.api.api.RespPadUserData

class HospitalCheckFragment : Fragment(R.layout.fragment_pad_hospital_check) {
    /**
     * Holds a checkbox view id; any value other than nakedEyeCheckBox or redressCheckBox,
     * including null, launches the test without a "type" extra.
     */
    private var mType: Int? = null
    private var value: RespPadUserData.RespResult? = null
    /**
     * Stores the test type and patient record and returns this same instance, so the result can go
     * straight into a fragment transaction.
     */
    fun create(type: Int, value: RespPadUserData.RespResult): Fragment {
        this.mType = type
        this.value = value
        return this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no record set, the name and sex views keep whatever text the layout gives them.
        value?.let {
            requireView().findViewById<TextView>(R.id.padName).text = it.patient_name
            // Sex code 1 picks the first label; any other code, including 0, picks the second.
            requireView().findViewById<TextView>(R.id.padSex).text = "${if (it.sex == 1) "男" else "女"}"
        }
        requireView().findViewById<ImageView>(R.id.gifAmin).setBackgroundResource(R.drawable.anim_aeye_test)
        // The cast holds because the background was just set from an animation drawable resource;
        // start begins its frame loop.
        val animationDrawable = requireView().findViewById<ImageView>(R.id.gifAmin).background as AnimationDrawable
        animationDrawable.start()
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutPad).setOnTouchListener { _, event ->
            if (isFastDoubleClick()) return@setOnTouchListener false
            amp().logEvent("click start test")
            val intent = Intent(context, VTGamePadActivity::class.java)
            intent.putExtra("age", 0)
            intent.putExtra("name", "")
            intent.putExtra("device_name", "2")
            intent.putExtra("grade_name", "")
            intent.putExtra("grade_class_name", "")
            intent.putExtra("test_mode", "")
            intent.putExtra("mt_mode",  getScreeningDistance(this))
            intent.putExtra("scenes", getScenesCodeVue(this))
            when (mType) {
                R.id.nakedEyeCheckBox -> {
               intent.putExtra("type", "正在裸眼测量中...")
                }
                R.id.redressCheckBox -> {
                intent.putExtra("type", "正在矫正测量中...")
                }
            }
            startActivityForResult(intent, 20026);
            return@setOnTouchListener false
        }
        // This callback starts the same test without the fast-click check or logging, so a device
        // message alone can launch it.
        getBleHelper().setBleMsg {
            val intent = Intent(context, VTGamePadActivity::class.java)
            intent.putExtra("age", 0)
            intent.putExtra("name", "")
            intent.putExtra("device_name", "2")
            intent.putExtra("grade_name", "")
            intent.putExtra("grade_class_name", "")
            intent.putExtra("test_mode", "")
            intent.putExtra("mt_mode", getScreeningDistance(this))
            intent.putExtra("scenes", getScenesCodeVue(this))
            when (mType) {
                R.id.nakedEyeCheckBox -> {
                    intent.putExtra("type", "正在裸眼测量中...")
                }
                R.id.redressCheckBox -> {
                    intent.putExtra("type", "正在矫正测量中...")
                }
            }
            startActivityForResult(intent, 20026);
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 20026 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra reads as 0.00f and is then dropped by the checks below.
            val leftVision = data.getFloatExtra("left_vision", 0.00f)
            val rightVision = data.getFloatExtra("right_vision", 0.00f)
            // Without an attached activity there is nowhere to report, so the result is discarded.
            val activity = activity ?: return
            val resultIntent = Intent()
            // Only values above 1.0 are forwarded; for example, left 1.2 and right 0.8 give an
            // intent holding left_vision only.
            if (leftVision > 1.0) {
                resultIntent.putExtra("left_vision", leftVision);
            }
            if (rightVision > 1.0) {
                resultIntent.putExtra("right_vision", rightVision);
            }
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish()
        }else{
            val activity = activity ?: return
            activity.setResult(Activity.RESULT_OK, Intent())
            activity.finish()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the test activity.
        bleErrAutoTost()
    }

}
