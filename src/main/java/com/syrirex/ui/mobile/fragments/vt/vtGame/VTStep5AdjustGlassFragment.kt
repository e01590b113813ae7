/*
 * Shows two vision-test views over a background, with a device image sized in millimetres, and
 * spaces the two views apart by an eye distance derived from an age. In onActivityCreated the age
 * is either fixed at 16 or read from the profile the view model loads, and the profile observer
 * then calls setDistance. A voice prompt starts there and is stopped both on Next and in onStop.
 * Next navigates to step 6, passing on the profile id and age.
 */
package com.syrirex.ui.mobile.fragments.vt.vtGame

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.common.amp
import com.syrirex.common.getAge
import com.syrirex.common.getEyeDistanceByAge
import com.syrirex.common.mm
import com.syrirex.ui.view.AEyeButton
import com.syrirex.ui.view.AEyeVisionTestView
import kotlin.math.roundToInt
import org.koin.androidx.viewmodel.ext.android.viewModel

/*
调整单筒镜
 */
class VTStep5AdjustGlassFragment : Fragment() {

    private lateinit var navController: NavController
    private val viewModel: VTStep5ViewModel by viewModel()

    /**
     * Parsed on first use; arguments!! throws if the fragment was created without arguments.
     */
    private val args by lazy {
        VTStep5AdjustGlassFragmentArgs.fromBundle(arguments!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_vtdistance, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = NavHostFragment.findNavController(this)


        // One drawable instance is shared by both vision-test views.
        val eagle = ContextCompat.getDrawable(context!!, R.mipmap.eagle_great)!!
        requireView().findViewById<AEyeVisionTestView>(R.id.leftEyeVisionTestView)
            .setInitDrawable(eagle)
        requireView().findViewById<AEyeVisionTestView>(R.id.rightEyeVisionTestView)
            .setInitDrawable(eagle)

        view.background =
            ContextCompat.getDrawable(context!!, R.mipmap.bg_vt_eye_distance)

        requireView().findViewById<AppCompatImageView>(R.id.backBtn).setOnClickListener {
            amp().logEvent("click back")
            activity?.onBackPressed()
        }
        requireView().findViewById<AEyeButton>(R.id.nextStep).apply {
            text = "下一步"
        }
        requireView().findViewById<View>(R.id.nextStepClick).setOnClickListener {
            amp().logEvent("click next")
            // Stops the prompt before leaving, so it does not keep playing over step 6.
            viewModel.stopVoice()
            navController.navigate(
                R.id.step6GameFragment,
                VTStep6GameFragmentArgs.Builder()
                    .setProfileId(args.profileId)
                    .setAge(args.age).build().toBundle()
            )
        }

        (requireView().findViewById<AppCompatImageView>(R.id.glass_device).layoutParams as ConstraintLayout.LayoutParams).apply {
            // Sizes are given in millimetres and converted by mm(), then rounded to whole pixels.
            // The params are reassigned below so that the view lays out again.
            width = context!!.mm(132.61f).roundToInt()
            height = context!!.mm(38.07f).roundToInt()
        }.let {
            requireView().findViewById<AppCompatImageView>(R.id.glass_device).layoutParams = it
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registered before loadProfile runs, so the loaded value reaches this observer. A null
        // profile is ignored.
        viewModel.profile.observe(this, Observer { profile ->
            profile?.run {

                val age = birthday.getAge()
                val inMMs = getEyeDistanceByAge(age)
                // Each view gets half of mm(inMMs - 24) as its inner margin. For example, if inMMs
                // were 64, this would be mm(40) * 0.5, the pixel count for 20 mm.
                setDistance((context!!.mm(inMMs - 24f) * 0.5f).roundToInt())
            }
        })
        // When LTPValue is 1, no profile is loaded and a fixed age of 16 gives the distance.
        if(LTPValue==1){
            val age=16
            val inMMs = getEyeDistanceByAge(age)
            setDistance((context!!.mm(inMMs - 24f) * 0.5f).roundToInt())
        }else{
            viewModel.loadProfile(args.profileId)
        }

        // Runs on both branches, so the prompt plays whether or not a profile is loaded.
        viewModel.playVoice()
    }

    /**
     * Moves the left view's end edge and the right view's start edge by d pixels, and gives both a
     * 4 mm top margin. On API levels below 17, right and left margins stand in for end and start.
     * Reassigning layoutParams makes each view lay out again.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun setDistance(d: Int) {
        val mTop = context!!.mm(4f).roundToInt()
        (requireView().findViewById<AEyeVisionTestView>(R.id.leftEyeVisionTestView).layoutParams as ConstraintLayout.LayoutParams)
            .apply {
                topMargin = mTop
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.marginEnd = d
                } else {
                    this.rightMargin = d
                }
            }.let {
                requireView().findViewById<AEyeVisionTestView>(R.id.leftEyeVisionTestView)
                    .layoutParams = it
            }

        (requireView().findViewById<AEyeVisionTestView>(R.id.rightEyeVisionTestView).layoutParams as ConstraintLayout.LayoutParams)
            .apply {
                topMargin = mTop
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.marginStart = d
                } else {
                    this.leftMargin = d
                }
            }.let {
                requireView().findViewById<AEyeVisionTestView>(R.id.rightEyeVisionTestView)
                    .layoutParams = it
            }
    }

    /**
     * Stops the voice whenever the fragment is no longer visible, including when Back is pressed.
     */
    override fun onStop() {
        super.onStop()
        viewModel.stopVoice()
    }
}
