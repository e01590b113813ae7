/*
 * Registration screen: collects phone, password, confirmation and SMS code, hands them to
 * RegisterViewModel, and renders that view model's LiveData back onto the form. Each button click
 * logs an event through amp() and then calls sendVerifyCode or register, which read the fields and
 * pass the raw strings on. Results come back as per-field error strings, loading and countdown
 * state, and a success signal that opens the next activity. Observers are attached in
 * onActivityCreated, after the view exists, so the synthetic view references resolve.
 */
package com.syrirex.ui.mobile.fragments.login.register

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.ApiErrorException
import com.syrirex.common.amp
import com.syrirex.common.handleException
import com.syrirex.common.isTablet
import com.syrirex.common.safeObserver
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.pad.activitys.SelectOperatingActivity
import kotlinx.android.synthetic.main.fragment_register.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

class RegisterFragment : Fragment(), ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Resolved through Koin and scoped to this fragment, so countdown and loading state outlive
     * configuration changes.
     */
    private val viewModel: RegisterViewModel by viewModel()
    private val authenticator: Authenticator by inject()
    private val sp: SharedPreferences by inject(named("config"))

    // On tablets, move the input area up while the soft keyboard takes space from the view
    override fun onGlobalLayout() {
        view?.apply {
            // Root height minus this view's height, e.g. 1600 - 1000 = 600 > 200 pins inputs to
            // the top; when the keyboard closes the gap shrinks and the guideline returns to 30%.
            val heightDiff = rootView.height - height
            if (isTablet()){
                if (heightDiff > 200) {
                    inputGuide?.setGuidelinePercent(0F)
                } else {
                    inputGuide?.setGuidelinePercent(0.3F)
                }
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sendVerifyCodeBtn.setOnClickListener {
            amp().logEvent("click send verify code")
            sendVerifyCode()
        }
        registerBtn.setOnClickListener {
            amp().logEvent("click register")
            register()
        }
        back.setOnClickListener {
            amp().logEvent("click back")
            activity?.onBackPressed()
        }
        // Attached to the activity's decor view so window resizes caused by the soft keyboard
        // reach onGlobalLayout.
        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The label resets to the retrieve text only when re-enabled; while disabled, the tick
        // observer owns the button text.
        viewModel.enableSendVerifyCode.observe(this, safeObserver {
            sendVerifyCodeBtn.isClickable = it
            if (it) {
                sendVerifyCodeBtn.text = getString(R.string.btn_retrieve_verify_code)
            }
        })
        viewModel.loading.observe(this, safeObserver {
            if (it) {
                loadingProgress.show()
            } else {
                loadingProgress.hide()
            }
        })
        viewModel.error.observe(this, safeObserver {
            // Error code 1111 makes the send button clickable again so the user can request
            // another code; other errors leave clickability to enableSendVerifyCode.
            if (it is ApiErrorException && it.code == 1111){
                sendVerifyCodeBtn.isClickable = true
            }
            context?.handleException(it)
        })
        viewModel.tick.observe(this, Observer {
            // Ticks are milliseconds, shown as whole seconds, e.g. 59000 becomes 59.
            sendVerifyCodeBtn.text = getString(R.string.send_code_count_down, it / 1000)
        })
        // An empty string clears the field's error; a non-empty one focuses the field and shows
        // the message. The three observers below follow the same rule.
        viewModel.phoneError.observe(this, safeObserver {
            phone.apply {
                val isError = it.isNotEmpty()
                if (isError) {
                    requestFocus()
                }
                isErrorEnabled = isError
                error = it
            }
        })
        viewModel.verifyCodeError.observe(this, safeObserver {
            verifyCode.apply {
                val isError = it.isNotEmpty()
                if (isError) {
                    requestFocus()
                }
                isErrorEnabled = isError
                error = it
            }
        })
        viewModel.passError.observe(this, safeObserver {
            password.apply {
                val isError = it.isNotEmpty()

                if (isError) {
                    requestFocus()
                }
                isErrorEnabled = isError
                error = it
            }
        })
        viewModel.rePassError.observe(this, safeObserver {
            verifyPassword.apply {
                val isError = it.isNotEmpty()
                if (isError) {
                    requestFocus()
                }
                isErrorEnabled = isError
                error = it
            }
        })

        // Tablets continue to SelectOperatingActivity and phones to HomeActivity; finish drops the
        // login activity so back does not return to registration.
        viewModel.registerSuccess.observe(this, safeObserver {
            activity?.apply {
                if (isTablet()){
                    startActivity(Intent(context,SelectOperatingActivity::class.java))
                    finish()
                }else{
                    startActivity(Intent(context,HomeActivity::class.java))
                    finish()
                }

            }
        })
    }

    private fun register() {
        // The !! throws if the input layout has no EditText. Local names shadow the view
        // properties for the rest of the method.
        val phone = phone.editText!!.text.toString()
        val password = password.editText!!.text.toString()
        val verifyCode = verifyCode.editText!!.text.toString()
        val verifyPassword = verifyPassword.editText!!.text.toString()
        viewModel.register(phone, password, verifyCode, verifyPassword)
    }

    override fun onDetach() {
        super.onDetach()
    }

    private fun sendVerifyCode() {
        // Only the phone number is needed to request a code; the view model reports a bad number
        // through phoneError.
        val phone = phone.editText!!.text.toString()
        viewModel.sendSMSVerifyCode(phone)
    }
}
