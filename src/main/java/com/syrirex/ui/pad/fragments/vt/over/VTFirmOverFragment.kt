/*
 * Shows the hospital-version end page of a vision test and hands the two vision values back to the
 * activity that started it. The values are kept in the fragment's arguments; the logo in
 * busLogoCaChe is loaded with a placeholder, and both numbers are written into text views before
 * the exits are wired. There are three triggers: the complete button, the textView35 title and a
 * three-second countdown. Each one logs the event "click end" through amp(), puts the values in an
 * Intent under left_vision and right_vision, sets RESULT_OK and finishes the activity.
 */
package com.syrirex.ui.pad.fragments.vt.over

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.busLogoCaChe
import com.syrirex.ui.view.AEyeButton
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * desc   : 医院版，VT最后一页介绍页
 */
class VTFirmOverFragment(leftVision: Float, rightVision : Float) : Fragment() {
    // The system makes the fragment again through the no-argument constructor and gives back its
    // arguments, so both values are kept there.
    constructor() : this(0f, 0f)
    /**
     * Runs for both constructors; the no-argument path stores 0f for each side until restored
     * arguments replace them.
     */
    init { arguments = bundleOf("left_vision" to leftVision, "right_vision" to rightVision) }
    /**
     * Read from the arguments on each access, so the value shown on screen and the value sent back
     * come from the same bundle.
     */
    private val leftVision get() = requireArguments().getFloat("left_vision")
    private val rightVision get() = requireArguments().getFloat("right_vision")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { return inflater.inflate(R.layout.fragment_vt_firm_over, container, false) }

    @SuppressLint("SetTextI18n")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Once the values are shown, setUpResultExits sets up the exits and starts the countdown. The
     * page therefore closes on its own after about 3 s, even without a tap.
     */
    @SuppressLint("PrivateResource")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //加载机构logo
        Glide.with(requireView().findViewById<ImageView>(R.id.currentCheckedLevelPic2))
            .load(busLogoCaChe)
            .apply(RequestOptions().placeholder(R.mipmap.image_one_end_nomal))
            .into(requireView().findViewById<ImageView>(R.id.currentCheckedLevelPic2))
        // 查看本次结果
        val leftView = requireView().findViewById<TextView>(R.id.textView33)
        leftView.text = leftVision.toString()
        val rightView = requireView().findViewById<TextView>(R.id.textView34)
        rightView.text = rightVision.toString()
        // 返回视力结果并关闭页面
        setUpResultExits()
    }

    /**
     * 完成按钮、顶部标题点击或倒计时结束后返回视力结果
     */
    private fun setUpResultExits() {
        // 点击完成按钮直接返回结果
        requireView().findViewById<AEyeButton>(R.id.complete).setOnClickListener{
            amp().logEvent("click end")
            activity?.apply {
                val intent = Intent()
                intent.putExtra("left_vision", leftVision)
                intent.putExtra("right_vision", rightVision)
                // The intent reaches the caller only if this activity was started for a result,
                // and the extra keys are the ones that caller has to read.
                this.setResult(Activity.RESULT_OK, intent)
                this.finish()
            }
        }
        // 点击顶部标题也直接返回结果
        requireView().findViewById<TextView>(R.id.textView35).setOnClickListener {
            amp().logEvent("click end")
            activity?.apply {
                val intent = Intent()
                intent.putExtra("left_vision", leftVision)
                intent.putExtra("right_vision", rightVision)
                this.setResult(Activity.RESULT_OK, intent)
                this.finish()
            }
        }
        // 倒计时结束后自动返回结果
        object : CountDownTimer(3000, 1000) {
            override fun onFinish() {
                amp().logEvent("click end")
                // activity is null once the fragment is detached, and then no result is set.
                activity?.apply {
                    val intent = Intent()
                    intent.putExtra("left_vision", leftVision)
                    intent.putExtra("right_vision", rightVision)
                    this.setResult(Activity.RESULT_OK, intent)
                    this.finish()
                }
            }

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // 页面已关闭时视图可能为空
                view?.findViewById<AEyeButton>(R.id.complete)?.text = "完成 ${millisUntilFinished / 1000} s"
            }
        }.start()


    }


}
