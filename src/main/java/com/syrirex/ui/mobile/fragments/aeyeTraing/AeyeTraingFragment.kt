/*
 * Shows a training screen for one patient, with a back icon and a start button. The button opens
 * LoginActivity when getLTPValue() returns 1. Otherwise it logs an analytics event and opens
 * KrainingVideoPlayActivity with the patient id as an extra. The id comes from setPatientId, so
 * that call has to happen before the button is tapped, or 0 is sent.
 */
package com.syrirex.ui.mobile.fragments.aeyeTraing

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.getLTPValue
import com.syrirex.ui.mobile.activities.LoginActivity
import com.syrirex.ui.mobile.activities.kraningVideo.KrainingVideoPlayActivity

class AeyeTraingFragment : Fragment() {

    /**
     * Held only in this field, not in arguments or saved state, so a fragment rebuilt by the
     * system starts again at 0.
     */
    private var patient_id: Long = 0

    fun setPatientId(patientId: Long) {
        patient_id = patientId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_aeye_traing, container, false)
    }

    @SuppressLint("InflateParams")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.imageView).setOnClickListener {
            // Hands back navigation to the host activity; if the fragment is detached, activity is
            // null and the tap does nothing.
            activity?.onBackPressed()
        }

        requireView().findViewById<Button>(R.id.goTraining).setOnClickListener {
            // A value of exactly 1 sends the user to login instead of the video; every other value
            // plays the video.
            if (getLTPValue() == 1) {
                startActivity(Intent(context!!, LoginActivity::class.java))
            } else {
                amp().logEvent("click kraining video play")
                startActivity(Intent(context, KrainingVideoPlayActivity::class.java).apply {
                    // The extra key is the literal "patient id", so the activity that reads it has
                    // to use the same string.
                    putExtra("patient id", patient_id)
                })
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
