/*
 * Runs a password-reset screen where the user enters a phone number, asks for an SMS code, then
 * submits the code with a new password through ResetPasswordViewModel. Clicks are logged through
 * amp() and passed to the view model, whose LiveData then set button state, countdown text, the
 * loading spinner, focus on a failing field and going back on success. Text watchers on the phone
 * and password fields also change the buttons. The fragment listens for layout changes on the
 * activity's decor view from onViewCreated until onDestroyView, and on tablets it makes the layout
 * smaller while the keyboard is up.
 */
package com.syrirex.ui.mobile.fragments.login.resetPassword

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.dp
import com.syrirex.common.handleException
import com.syrirex.common.isTablet
import com.syrirex.common.safeObserver

import kotlinx.android.synthetic.main.fragment_reset_password.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class ResetPasswordFragment : Fragment(), ViewTreeObserver.OnGlobalLayoutListener {

    private val viewModel: ResetPasswordViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sendVerifyCodeBtn.setOnClickListener { amp().logEvent("click send verify code"); sendVerifyCode() }
        loginBtn.setOnClickListener { amp().logEvent("click reset password"); resetPassword() }
        back.setOnClickListener { amp().logEvent("click back"); activity?.onBackPressed() }

        monitorPhoneNumber()
        monitorPsd()

        // The listener sits on the activity's decor view, which outlives this fragment's view, so
        // onDestroyView must remove it; onGlobalLayout also skips its work when view is null.
        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(this)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }

    /**
     * The cast assumes the host is an AppCompatActivity; the action bar is hidden while attached
     * and shown again in onDetach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (activity as AppCompatActivity).supportActionBar?.hide()
    }

    override fun onDetach() {
        super.onDetach()
        (activity as AppCompatActivity).supportActionBar?.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers use viewLifecycleOwner, so they stop when the view is destroyed. Re-enabling
        // the button swaps the countdown text back to the retrieve label.
        viewModel.enableSendVerifyCode.observe(viewLifecycleOwner, safeObserver {
            sendVerifyCodeBtn.isEnabled = it
            if (it) sendVerifyCodeBtn.text = getText(R.string.btn_retrieve_verify_code)
        })

        viewModel.error.observe(viewLifecycleOwner, safeObserver {
            context?.let { context -> context.handleException(it) }
        })

        viewModel.resetPasswordSuccess.observe(viewLifecycleOwner, safeObserver {
            activity?.onBackPressed()
        })

        viewModel.loading.observe(viewLifecycleOwner, safeObserver {
            if (it) loadingProgress.show() else loadingProgress.hide()
        })

        // A non-empty error string moves focus to that field; an empty string leaves focus where
        // it is.
        viewModel.phoneError.observe(viewLifecycleOwner, safeObserver {
            if (it.isNotEmpty()) phone.requestFocus()
        })

        viewModel.verifyCodeError.observe(viewLifecycleOwner, safeObserver {
            if (it.isNotEmpty()) verifyCode.requestFocus()
        })

        viewModel.passError.observe(viewLifecycleOwner, safeObserver {
            if (it.isNotEmpty()) password.requestFocus()
        })

        viewModel.rePassError.observe(viewLifecycleOwner, safeObserver<String> {
        })

        // The tick is divided by 1000 in integer arithmetic, so 59500 shows as 59.
        viewModel.tick.observe(viewLifecycleOwner, Observer {
            sendVerifyCodeBtn.text = getString(R.string.send_code_count_down, it / 1000)
        })

    }

    private fun sendVerifyCode() {
        val phone = phone.text.toString()
        viewModel.sendSMSVerifyCode(phone)
    }

    /**
     * Fields are read at click time; failures come back through the error LiveData observed above.
     */
    private fun resetPassword() {
        val phone = phone.text.toString()
        val password = password.text.toString()
        val verifyCode = verifyCode.text.toString()
        viewModel.resetPassword(phone, password, verifyCode)
    }

    override fun onGlobalLayout() {

        view?.also { view ->
            // A large height difference means the soft keyboard is showing
            val heightDiff =
                view.rootView?.height!! - view.height
            // Only tablets react; on phones the layout is left unchanged.
            if (isTablet) {
                // Compact mode hides the image, uses 20dp padding and moves the guideline to 5%;
                // otherwise the image shows, with 50dp padding and the guideline at 30%.
                if (heightDiff > 200) {
                    imageView4?.visibility = View.GONE
                    val padding = view.context?.dp(20f)!!.toInt()
                    constraintLayout8?.setPadding(padding,padding,padding,padding)
                    inputGuide?.setGuidelinePercent(0.05f)
                } else {
                    imageView4?.visibility = View.VISIBLE
                    val padding = view.context?.dp(50f)!!.toInt()
                    constraintLayout8?.setPadding(padding,padding,padding,padding)
                    inputGuide?.setGuidelinePercent(0.3f)
                }
            }
        }
    }

    private fun monitorPhoneNumber() {

        // Starts grey before any input.
        sendVerifyCodeBtn.setTextColor(resources.getColor(R.color.textColor999))

        phone.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Eleven or more characters turn the text blue; this sets only the colour, while
                // enabled state comes from enableSendVerifyCode.
                if (s!!.length >= 11){
                    sendVerifyCodeBtn.setTextColor(resources.getColor(R.color.textColorLTBlue))
                } else {
                    sendVerifyCodeBtn.setTextColor(resources.getColor(R.color.textColor999))
                }
            }
        })
    }

    private fun monitorPsd() {

        // Submit starts disabled and is enabled only once the password has at least eight
        // characters, so seven characters keep it disabled with the pressed-style background.
        loginBtn.isEnabled = false
        loginBtn.background = resources.getDrawable(R.drawable.bg_login_btn_down)

        password.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s!!.length >= 8) {
                    loginBtn.isEnabled = true
                    loginBtn.background = resources.getDrawable(R.drawable.bg_login_btn)
                } else {
                    loginBtn.isEnabled = false
                    loginBtn.background = resources.getDrawable(R.drawable.bg_login_btn_down)
                }
            }
        })
    }
}
