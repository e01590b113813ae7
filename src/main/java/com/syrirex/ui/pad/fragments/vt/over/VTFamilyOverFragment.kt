/*
 * Shows the end page of a vision test. It loads the logo cached in busLogoCaChe into
 * currentCheckedLevelPic2, showing a placeholder until the logo arrives, and writes the left and
 * right vision values into two text views. A tap on pad_hospital opens FileSelectionActivity with
 * the same two values and closes the current activity. Both values live only in the fragment's
 * arguments and are read back from there on each use.
 */
package com.syrirex.ui.pad.fragments.vt.over

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.busLogoCaChe
import com.syrirex.ui.pad.activitys.FileSelectionActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * desc   : 家庭模式最后一页介绍页
 */
class VTFamilyOverFragment(leftVision: Float, rightVision : Float) : Fragment() {
    // The system makes the fragment again through the no-argument constructor and gives back its
    // arguments, so both values are kept there.
    constructor() : this(0f, 0f)
    /**
     * Runs for both constructors, so the no-argument path first stores 0f for each side; a
     * restored fragment's own arguments then take their place.
     */
    init { arguments = bundleOf("left_vision" to leftVision, "right_vision" to rightVision) }
    /**
     * A getter, not a stored field, so every read goes to the current arguments bundle; getFloat
     * gives 0f when the key is absent.
     */
    private val leftVision get() = requireArguments().getFloat("left_vision")
    private val rightVision get() = requireArguments().getFloat("right_vision")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { return inflater.inflate(R.layout.fragment_vt_family_over, container, false) }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


    }

    @SuppressLint("PrivateResource")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 加载机构logo
        Glide.with(requireView().findViewById<ImageView>(R.id.currentCheckedLevelPic2))
            .load(busLogoCaChe)
            .apply(RequestOptions().placeholder(R.mipmap.image_logo_shouye_nomal))
            .into(requireView().findViewById<ImageView>(R.id.currentCheckedLevelPic2))
        // 查看本次结果
        val leftView = requireView().findViewById<TextView>(R.id.textView33)
        // Float.toString shows the raw number, so 4.8f reads "4.8" and 5f reads "5.0".
        leftView.text = leftVision.toString()
        val rightView = requireView().findViewById<TextView>(R.id.textView34)
        rightView.text = rightVision.toString()
        // activity is null once the fragment is detached, and then the tap does nothing.
        requireView().findViewById<TextView>(R.id.pad_hospital).setOnClickListener {
            this.activity?.apply {
                val intent = Intent(context, FileSelectionActivity::class.java)
                intent.putExtra("left_vision", leftVision)
                intent.putExtra("right_vision", rightVision)
                this.startActivity(intent)
                // Finishing after the start means Back from FileSelectionActivity does not return
                // to this page.
                this.finish()
            }
        }
    }

}
