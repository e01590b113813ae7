/*
 * Lets a user, identified by an id and auth token, bind a phone number. Typing in the phone field
 * recolours the send-code button, and typing in the code field enables the bind button. Both taps
 * hand the typed values to BindPhoneViewModel. The fragment has to be built with create, because
 * onCreate reads both arguments and throws without the token. View-model LiveData drives the
 * countdown on the send button, focus on a field with an error, and error handling. On success it
 * opens HomeActivity and finishes the host activity.
 */
package com.syrirex.ui.mobile.fragments.bindPhone

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.syrirex.R
import com.syrirex.common.AppError
import com.syrirex.common.amp
import com.syrirex.common.handleException
import com.syrirex.ui.mobile.activities.HomeActivity
import com.google.android.material.textfield.TextInputEditText
import org.koin.androidx.viewmodel.ext.android.viewModel

class BindPhoneFragment : Fragment() {

    /**
     * Supplied by Koin through the viewModel() delegate.
     */
    private val viewModel: BindPhoneViewModel by viewModel()
    private var userId: Long = 0
    private lateinit var authToken: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if no arguments were set; a missing id key yields 0 from getLong.
        userId = arguments!!.getLong(In_UserId)
        // A missing token fails here at creation, so bindPhone never runs without one.
        authToken = arguments!!.getString(In_AuthToken) ?: throw AppError.BindPhoneNeedAuthToken
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bind_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn).setOnClickListener {
            amp().logEvent("click send verify code")
            sendVerifyCode()
        }

        requireView().findViewById<Button>(R.id.loginBtn).setOnClickListener {
            amp().logEvent("click bind phone")
            bindPhone()
        }

        monitorPhoneNumber()
        monitorVerificationCode()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.run {
            // Observers are registered in onActivityCreated, which runs after onViewCreated, so
            // requireView() inside them finds the inflated layout. The fragment itself is the
            // lifecycle owner.
            enableSendVerifyCode.observe(this@BindPhoneFragment, Observer {
                it?.let {
                    requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn).apply {
                        isEnabled = it
                        // The label is reset only on re-enable; while disabled, the tick observer
                        // keeps writing the countdown text.
                        if (it) {
                            text = getString(R.string.btn_retrieve_verify_code)
                        }
                    }
                }
            })

            phoneError.observe(this@BindPhoneFragment, Observer {
                // Only a non-empty error string moves focus to the phone field; null or "" leaves
                // focus where it is.
                if (!it.isNullOrEmpty()) {
                    requireView().findViewById<TextInputEditText>(R.id.phone).requestFocus()
                }
            })

            verifyCodeError.observe(this@BindPhoneFragment, Observer {
                if (!it.isNullOrEmpty()) {
                    requireView().findViewById<TextInputEditText>(R.id.verifyCode).requestFocus()
                }
            })

            tick.observe(this@BindPhoneFragment, Observer {
                it?.let {
                    requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn).apply {
                        // The tick value is divided by 1000 before formatting, so 60000 is shown
                        // as 60.
                        text = getString(R.string.send_code_count_down, it / 1000)
                    }
                }
            })

            bindPhoneSuccess.observe(this@BindPhoneFragment, Observer {
                // Any non-null value, even false, leads to navigation.
                it?.let {
                    startActivity(
                        Intent(
                            context,
                            HomeActivity::class.java
                        )
                    )
                    // Finishing the host activity removes the binding screen, so Back from home
                    // does not return to it.
                    activity?.finish()
                }
            })

            error.observe(this@BindPhoneFragment, Observer {
                it?.let {
                    // The exception is handled only while the fragment still has a context.
                    context?.let { context -> context.handleException(it) }
                }
            })
        }
    }

    private fun monitorPhoneNumber() {
        // Only the colour follows the input length; whether the button is enabled comes from
        // enableSendVerifyCode.
        requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn)
            .setTextColor(resources.getColor(R.color.textColor999))
        requireView().findViewById<TextInputEditText>(R.id.phone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Counts characters, not digits: 10 characters stay grey, and 11 or more turn
                // blue.
                if (s!!.length >= 11) {
                    requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn)
                        .setTextColor(resources.getColor(R.color.textColorLTBlue))
                } else {
                    requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn)
                        .setTextColor(resources.getColor(R.color.textColor999))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun monitorVerificationCode() {
        // Sets the starting state: disabled with the pressed-down background until a code is long
        // enough.
        requireView().findViewById<Button>(R.id.loginBtn).isEnabled = false
        requireView().findViewById<Button>(R.id.loginBtn).background = resources.getDrawable(R.drawable.bg_login_btn_down)
        requireView().findViewById<TextInputEditText>(R.id.verifyCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // 5 characters keep the button disabled, and 6 or more enable it and swap in the
                // normal background.
                if (s!!.length >= 6) {
                    requireView().findViewById<Button>(R.id.loginBtn).isEnabled = true
                    requireView().findViewById<Button>(R.id.loginBtn).background = resources.getDrawable(R.drawable.bg_login_btn)
                } else {
                    requireView().findViewById<Button>(R.id.loginBtn).isEnabled = false
                    requireView().findViewById<Button>(R.id.loginBtn).background =
                            resources.getDrawable(R.drawable.bg_login_btn_down)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun bindPhone() {
        val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
        val vc = requireView().findViewById<TextInputEditText>(R.id.verifyCode).text.toString()
        // The text is passed as typed, untrimmed, together with the userId and authToken read from
        // the arguments.
        viewModel.bindPhoneAndCreatePassword(userId, authToken, phone, vc)
    }

    private fun sendVerifyCode() {
        val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
        // The phone text goes to the view model as typed, whatever the length check above has
        // shown.
        viewModel.sendSMSVerifyCode(phone)
    }

    companion object {
        /**
         * The keys are private, so outside code sets these arguments through create.
         */
        private const val In_UserId = "user Id"
        private const val In_AuthToken = "auth token"

        /**
         * Builds the fragment with both values in its arguments bundle, which onCreate later reads
         * back.
         */
        fun create(userId: Long, authToken: String): BindPhoneFragment {
            return BindPhoneFragment().apply {
                arguments = Bundle().apply {
                    putString(In_AuthToken, authToken)
                    putLong(In_UserId, userId)
                }
            }
        }
    }
}
