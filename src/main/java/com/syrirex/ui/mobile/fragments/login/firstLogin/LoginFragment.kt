/*
 * Runs the login screen, which offers three ways in: WeChat authorization, SMS-code login, and a
 * button that sets the shared LTPValue to 1 and opens HomeActivity. Button handlers read the
 * phone, code and invitation fields and pass them to LoginViewModel. Observers registered in
 * onActivityCreated turn the view model's LiveData into button states, focus, dialogs and
 * navigation. Two registrations are paired across lifecycle calls: a broadcast receiver is added
 * in onAttach and removed in onDetach, and a global layout listener on the activity's decor view
 * is added in onViewCreated and removed in onDestroyView. LTPValue is shared with other screens
 * and decides the cancel button's visibility and where a successful login leads.
 */
package com.syrirex.ui.mobile.fragments.login.firstLogin

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.syrirex.R
import com.syrirex.common.ApiErrorException
import com.syrirex.common.LTPValue
import com.syrirex.common.amp
import com.syrirex.common.dp
import com.syrirex.common.handleException
import com.syrirex.common.isPackageAvailable as isAppPackageAvailable
import com.syrirex.common.isTablet
import com.syrirex.common.safeObserver
import com.syrirex.common.toast
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.pad.activitys.SelectOperatingActivity
import com.syrirex.ui.view.AEyeButton
import com.google.android.material.textfield.TextInputEditText
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginFragment : Fragment(), ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Koin-injected WeChat API, used only to send the SendAuth request; this class reacts to a
     * completed WeChat login only through the wechat_success broadcast handled below.
     */
    private val wxApi: IWXAPI by inject()
    internal val viewModel: LoginViewModel by viewModel()
    /**
     * Read lazily from the host activity's intent, falling back to AEyeLevel.Level1.vision; it is
     * first accessed when a login succeeds with LTPValue at 1, and activity!! throws if the
     * fragment is detached at that moment.
     */
    private val leftVistion: Float by lazy {
        activity!!.intent.getFloatExtra(
            "left_vision",
            AEyeLevel.Level1.vision
        )
    }
    /**
     * Same as leftVistion, but for the "right_vision" extra; both are returned together in the
     * result intent.
     */
    private val rightVistion: Float by lazy {
        activity!!.intent.getFloatExtra(
            "right_vision",
            AEyeLevel.Level1.vision
        )
    }
    /**
     * Lazy so that onAttach registers and onDetach unregisters the same instance. Only the
     * wechat_success action has a branch, and any other registered action falls through the when
     * and does nothing.
     */
    private val broadcastReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null || intent == null) {
                    return
                }
                when (intent.action) {
                    "com.syrirex.broadcast.login.wechat_success" -> {
                        activity?.finish()
                        startActivity(Intent(context, HomeActivity::class.java))
                    }
                }
            }
        }
    }
    /**
     * Resolved on first use from the enclosing NavHostFragment; only the phone-login button uses
     * it.
     */
    private val navController: NavController by lazy { NavHostFragment.findNavController(this) }

    /**
     * Treats a gap of more than 200 px between the root view height and this fragment's view
     * height as an open soft keyboard, and only on tablets. For example, a root of 1600 and a view
     * of 1000 give 600, so the image is hidden, padding is reduced and the guideline moves to
     * 0.05; a gap of 0 restores the image, the larger padding and 0.3.
     */
    override fun onGlobalLayout() {
        // The listener sits on the activity's decor view, so it can fire while this fragment has
        // no view; returning here avoids a crash in requireView.
        val view = view ?: return
        val decorView = view.rootView
        val screenHeight = decorView.height
        val visibleHeight = view.height
        val heightDifference = screenHeight - visibleHeight
        if (isTablet()) {
            if (heightDifference > 200) {
                requireView().findViewById<ImageView>(R.id.imageView4)?.visibility = View.GONE
                val dp = view.context?.dp(20f)!!.toInt()
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayout8)
                    ?.setPadding(dp, dp, dp, dp)
                requireView().findViewById<Guideline>(R.id.inputGuide)
                    ?.setGuidelinePercent(0.05f)
            } else {
                requireView().findViewById<ImageView>(R.id.imageView4)?.visibility = View.VISIBLE
                val dp = view.context?.dp(50f)!!.toInt()
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayout8)
                    ?.setPadding(dp, dp, dp, dp)
                requireView().findViewById<Guideline>(R.id.inputGuide)?.setGuidelinePercent(0.3f)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setCompoundDrawables uses the drawable's own bounds rather than its intrinsic size, so
        // the bounds must be set to 50x50 px first or the arrow does not show.
        val drawable = resources.getDrawable(R.drawable.triangle_up)
        drawable.setBounds(0, 0, 50, 50)
        requireView().findViewById<TextView>(R.id.areaCodeSelection)
            .setCompoundDrawables(null, null, drawable, null)
        requireView().findViewById<TextView>(R.id.protocol).text =
            Html.fromHtml("我已阅读并同意<font color='#000000'>《哈罗小易软件许可及服务协议》<font>")

        // Sends an authorization request only if the com.tencent.mm package is installed and shows
        // a toast otherwise. context?.packageManager!! throws if the fragment is detached when the
        // button is tapped.
        requireView().findViewById<ImageView>(R.id.wechatLogin).setOnClickListener {
            amp().logEvent("click wechat login")
            val pm = context?.packageManager!!
            if (pm.isAppPackageAvailable("com.tencent.mm")) {
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                // The WeChat SDK returns the state value with the authorization response, so code
                // that handles the response can check it.
                req.state = "aeye_login"
                wxApi.sendReq(req)
            } else {
                context?.toast("请先安装微信")
            }
        }
        requireView().findViewById<TextView>(R.id.loginWithPhone).setOnClickListener {
            amp().logEvent("click phone login")
            navController.navigate(R.id.action_loginFragment_to_phoneLoginFragment)
        }
        // Sets the shared LTPValue to 1 before opening HomeActivity. That value later makes
        // onResume show the cancel button and makes a successful SMS login return a result instead
        // of opening a new screen.
        requireView().findViewById<TextView>(R.id.learnThroughPracticeBtn).setOnClickListener {
            amp().logEvent("click experience login")
            LTPValue = 1
            startActivity(Intent(context!!, HomeActivity::class.java))
            activity?.finish()
        }
        requireView().findViewById<Button>(R.id.loginBtn).setOnClickListener {
            amp().logEvent("click sms code login")
            login()
        }
        requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn).setOnClickListener {
            amp().logEvent("click send verify code")
            sendVerifyCode()
        }

        // Visible only when LTPValue is non-zero; onResume applies this.
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            activity?.finish()
        }

        // Both monitors set the starting look of the buttons before attaching watchers. They need
        // the view, so they must run here and not earlier.
        monitorPhoneNumber()
        monitorVerificationCode()


//        监听布局变化以适配软键盘
        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(this)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed. This
        // one puts back the retrieve label only when the button is re-enabled. While it is
        // disabled, the tick observer owns the text.
        viewModel.enableSendVerifyCode.observe(viewLifecycleOwner, safeObserver { btnEnable ->
            with(requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn)) {
                isEnabled = btnEnable
                if (btnEnable) {
                    text = getString(R.string.btn_retrieve_verify_code)
                }
            }
        })

        // ContentLoadingProgressBar defers show and hide by short minimum times, so very brief
        // loading states may never appear.
        viewModel.loading.observe(viewLifecycleOwner, safeObserver { loading ->
            if (loading) {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress)
                    .show()
            } else {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress)
                    .hide()
            }
        })

        // Error code 1111 re-enables the send-code button. Every error, including 1111, is then
        // passed to handleException if the fragment still has a context.
        viewModel.error.observe(viewLifecycleOwner, safeObserver {
            if (it is ApiErrorException && it.code == 1111) {
                requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn).isEnabled = true
            }
            if (context != null) {
                context!!.handleException(it)
            }
        })

        // The tick value is divided by 1000 for the countdown label, so a tick of 59000 is shown
        // as 59. Unlike the other observers, this one uses a plain Observer.
        viewModel.tick.observe(viewLifecycleOwner, Observer {
            with(requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn)) {
                text = getString(R.string.send_code_count_down, it / 1000)
            }

        })

        // Only moves focus to the phone field; an empty message leaves focus where it is.
        viewModel.phoneError.observe(viewLifecycleOwner, safeObserver {
            if (it.isNotEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.phone).requestFocus()
            }
        })
        viewModel.verifyCodeError.observe(viewLifecycleOwner, safeObserver {
            if (it.isNotEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.verifyCode).requestFocus()
            }
        })

        // With LTPValue at 1, it moves to 2, returns RESULT_OK with both vision values and
        // finishes, so the caller gets the result. Otherwise it opens SelectOperatingActivity on
        // tablets or HomeActivity on phones, then finishes the host. In both cases LTPValue stays
        // non-zero afterwards.
        viewModel.smsCodeLoginSuccess.observe(viewLifecycleOwner, safeObserver {

            if (LTPValue == 1) {
                LTPValue = 2
                activity?.let {
                    Intent().let { intent ->
                        intent.putExtra("left_vision", leftVistion)
                        intent.putExtra("right_vision", rightVistion)
                        it.setResult(Activity.RESULT_OK, intent)
                        it.finish()
                    }
                }
            } else {
                activity?.let {
                    if (isTablet()) {
                        it.startActivity(
                            Intent(
                                context,
                                SelectOperatingActivity::class.java
                            )
                        )
                    } else {
                        it.startActivity(Intent(context!!, HomeActivity::class.java))

                    }
                    it.finish()
                }
            }

        })

        // The dialog opens only when the conflict carries a non-empty newOrganizationName.
        // setCancelable(false) forces the user to choose one of the two buttons. Both buttons
        // repeat the login with isFast false.
        viewModel.organizationConflict.observe(viewLifecycleOwner, safeObserver {
            it?.run {
                newOrganizationName.takeIf { !it.isNullOrEmpty() }?.run {
                    // context!! throws if the fragment was detached before the conflict arrived.
                    val dialogView = View.inflate(context!!, R.layout.dialog_patient_info, null)
                    val alertDialog = AlertDialog.Builder(context!!)
                        .setView(dialogView)
                        .setCancelable(false)
                        .create()
                    dialogView.findViewById<AppCompatTextView>(R.id.vPatientName).text =
                        "是否绑定到机构"
                    dialogView.findViewById<AppCompatTextView>(R.id.vMessage).text=Html.fromHtml(
                        "您已经与<font color='#FF0000'>${it.oldOrganizationName}</font>进行绑定，是否解除绑定，并绑定到<font color='#FF0000'>${it.newOrganizationName}</font>？ ")


                    dialogView.findViewById<AEyeButton>(R.id.vOk).text = "绑定到新机构"
                    // Repeats the login with the current inputs and submits the invitation code,
                    // with force true.
                    dialogView.findViewById<AEyeButton>(R.id.vOk).setOnClickListener {
                        val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
                        val code = requireView().findViewById<TextInputEditText>(R.id.verifyCode).text.toString()
                        val invitationCode = requireView().findViewById<TextInputEditText>(R.id.invitationCode).text.toString()
                        viewModel.smsCodeLogin(
                            phone,
                            code,
                            invitationCode,
                            force=true,
                            isFast=false
                        )
                        alertDialog.dismiss()
                    }

                    // Repeats the login with the same phone and code, passes null for the
                    // invitation code and sets force to false.
                    dialogView.findViewById<AEyeButton>(R.id.vCancel).text = "放弃并进入"
                    dialogView.findViewById<AEyeButton>(R.id.vCancel).setOnClickListener {
                        val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
                        val code = requireView().findViewById<TextInputEditText>(R.id.verifyCode).text.toString()

                        viewModel.smsCodeLogin(
                            phone,
                            code,
                            null,
                            force=false,
                            isFast=false
                        )
                        alertDialog.dismiss()

                    }
                    alertDialog.show()
                }
            }

        })

    }

    /**
     * No local check on the phone number; the view model's phoneError is what sends focus back to
     * the field.
     */
    private fun sendVerifyCode() {
        val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
        viewModel.sendSMSVerifyCode(phone)
    }

    /**
     * The button starts grey. Its isEnabled is also set by the enableSendVerifyCode and error
     * observers, so whichever writes last decides the state.
     */
    private fun monitorPhoneNumber() {
        requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn)
            .setTextColor(resources.getColor(R.color.textColor999))
        requireView().findViewById<TextInputEditText>(R.id.phone)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // For example, 10 characters keep the button disabled and grey, while 11 or
                    // more enable it and turn it blue; the length is counted raw, with no digit
                    // check.
                    if (s!!.length >= 11) {
                        requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn).isEnabled = true
                        requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn)
                            .setTextColor(resources.getColor(R.color.textColorLTBlue))
                    } else {
                        requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn).isEnabled = false
                        requireView().findViewById<TextView>(R.id.sendVerifyCodeBtn)
                            .setTextColor(resources.getColor(R.color.textColor999))
                    }
                }

                // Empty because TextWatcher requires all three callbacks; only afterTextChanged
                // matters.
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            })
    }


    /**
     * The login button starts disabled with the bg_login_btn_down background and only becomes
     * usable once the code field holds at least six characters.
     */
    private fun monitorVerificationCode() {
        requireView().findViewById<Button>(R.id.loginBtn).isEnabled = false
        requireView().findViewById<Button>(R.id.loginBtn).background =
            resources.getDrawable(R.drawable.bg_login_btn_down)
        requireView().findViewById<TextInputEditText>(R.id.verifyCode)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The length is counted raw, so six characters of any kind enable login;
                    // deleting one disables it again.
                    if (s!!.length >= 6) {
                        requireView().findViewById<Button>(R.id.loginBtn).isEnabled = true
                        requireView().findViewById<Button>(R.id.loginBtn).background =
                            resources.getDrawable(R.drawable.bg_login_btn)
                    } else {
                        requireView().findViewById<Button>(R.id.loginBtn).isEnabled = false
                        requireView().findViewById<Button>(R.id.loginBtn).background =
                            resources.getDrawable(R.drawable.bg_login_btn_down)
                    }
                }

                // Required by TextWatcher; intentionally empty.
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            })
    }

    /**
     * The first attempt sends the invitation code with force false and isFast true. If the
     * organization dialog appears, it repeats the call with force true.
     */
    private fun login() {
        // Fields are read as raw text with no trimming. An empty invitation field is sent as an
        // empty string, whereas the dialog's cancel path sends null.
        val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
        val code = requireView().findViewById<TextInputEditText>(R.id.verifyCode).text.toString()
        val invitationCode =
            requireView().findViewById<TextInputEditText>(R.id.invitationCode).text.toString()
        viewModel.smsCodeLogin(
            phone,
            code,
            invitationCode,
            force = false,
            isFast = true
        )
    }

    /**
     * Re-evaluated on every resume, so a change to LTPValue made on another screen is picked up on
     * return. Both 1 and 2 show and enable cancel.
     */
    override fun onResume() {
        super.onResume()
        if (LTPValue != 0) {
            requireView().findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.cancel).isEnabled = true
        } else {
            requireView().findViewById<TextView>(R.id.cancel).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.cancel).isEnabled = false
        }

    }

    /**
     * Removes the listener added in onViewCreated. Without this, the activity's decor view would
     * keep this fragment referenced and keep calling onGlobalLayout after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }

    /**
     * Registers with the context being attached, and onDetach unregisters from the fragment's
     * context. On API 26 and above the RECEIVER_NOT_EXPORTED flag is passed. The maximum priority
     * only affects the order in which ordered broadcasts are delivered.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val filter = IntentFilter()
        filter.priority = Integer.MAX_VALUE
        filter.addAction("com.syrirex.broadcast.login.wechat_success")
        filter.addAction("com.syrirex.broadcast.mqtt")
        filter.addAction("android.provider.Telephony.SMS_RECEIVED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(broadcastReceiver, filter)
        }
    }

    /**
     * Must match the registration in onAttach; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    override fun onDetach() {
        super.onDetach()
        context?.unregisterReceiver(broadcastReceiver)
    }
}
