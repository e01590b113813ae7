/*
 * Shows a phone-and-password login screen, hands the entered values to PhoneLoginViewModel and
 * reacts to the LiveData it exposes. onCreateView inflates the layout, onViewCreated wires the
 * buttons, the password watcher and a window layout listener, and onActivityCreated subscribes to
 * loading, field errors, API errors, organization conflicts and login success. A first login
 * attempt may come back as an organization conflict, which opens a dialog whose two buttons each
 * send a second normalLogin call with different arguments. On tablets, the layout is compacted
 * while the soft keyboard covers part of the window.
 */
package com.syrirex.ui.mobile.fragments.login.normalLogin

import android.app.Activity
import android.content.Intent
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.common.amp
import com.syrirex.common.dp
import com.syrirex.common.handleException
import com.syrirex.common.isTablet
import com.syrirex.common.safeObserver
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.pad.activitys.SelectOperatingActivity
import com.syrirex.ui.view.AEyeButton
import com.google.android.material.textfield.TextInputEditText

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements OnGlobalLayoutListener so the fragment itself can be registered on the window's view
 * tree and get onGlobalLayout on every layout pass.
 */
class PhoneLoginFragment : Fragment(), ViewTreeObserver.OnGlobalLayoutListener {


    internal val viewModel:PhoneLoginViewModel by viewModel()
    /**
     * Lazy, because the NavHostFragment lookup only works once this fragment is attached inside a
     * navigation host.
     */
    private val navController:NavController by lazy { NavHostFragment.findNavController(this)}


    override fun onDetach() {
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setCompoundDrawables draws with the drawable's current bounds, so the bounds must be set
        // first, here 50 by 50 pixels; without them the arrow would not show at its intended size.
        val drawable = resources.getDrawable(R.drawable.triangle_up)
        drawable.setBounds(0, 0, 50, 50) //位置大小
        requireView().findViewById<TextView>(R.id.areaCodeSelection).setCompoundDrawables(null, null,
            drawable, null)



        // Each click handler logs an analytics event through amp() before it acts.
        requireView().findViewById<TextView>(R.id.resetPasswordBtn).setOnClickListener {
            amp().logEvent("click reset password")
            goChangePassword()
        }

        requireView().findViewById<Button>(R.id.loginBtn).setOnClickListener {
            amp().logEvent("click login")
            login()
        }

        requireView().findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            amp().logEvent("click back")
            activity?.onBackPressed()
        }

        // Must run after the view exists, since monitorPsd reaches the widgets through
        // requireView.
        monitorPsd()
        // Registered on the activity's decor view rather than this fragment's view, so that window
        // resizes, such as the soft keyboard opening, also trigger onGlobalLayout.
        activity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_login, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ContentLoadingProgressBar.show and hide apply a short delay and a minimum display time,
        // so brief loads may never show the bar.
        viewModel.loading.observe(this, Observer {
            it?.let {
                if (it) {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
                } else {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
                }
            }
        })

        // A non-empty message moves focus to the phone field; an empty string means the error was
        // cleared and nothing happens.
        viewModel.phoneError.observe(this, safeObserver {
            if(it.isNotEmpty()){
                requireView().findViewById<TextInputEditText>(R.id.phone).requestFocus()

            }
        })

        viewModel.passError.observe(this, safeObserver {
            if(it.isNotEmpty()){
                requireView().findViewById<TextInputEditText>(R.id.password).requestFocus()

            }
        })


        viewModel.loading.observe(this, safeObserver {
            if (it) {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
            } else {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            }
        })

        // Code 1005 also offers to open registration. It is handled in onApiError, which runs
        // after handleException's own toast.
        viewModel.error.observe(this, Observer {
            it?.let {
                // handleException receives the error first; onApiError only gets the numeric API
                // code, and codes other than 1005 need no extra step here.
                context?.handleException(it, onApiError = { code, _ ->
                    when (code) {
                        1005 -> {
                            AlertDialog.Builder(context!!)
                                    .setMessage("该手机号未注册过，是否注册一个账号？")
                                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                                        goRegister()
                                        dialog.dismiss()
                                    }
                                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                                    .show()
                        }
                    }
                })
            }
        })

        // No dialog when there is no conflict or the new organization name is null or empty.
        viewModel.organizationConflict.observe(this, safeObserver {
            if (it == null || it.newOrganizationName.isNullOrEmpty()) {
                return@safeObserver
            }
            // Built as not cancelable, so the user must choose one of the two buttons, and each
            // one sends a new login request.
            val view = View.inflate(context!!, R.layout.dialog_patient_info, null)

            val dialog = android.app.AlertDialog.Builder(context!!)
                    .setView(view)
                    .setCancelable(false)
                    .create()

            view.findViewById<AppCompatTextView>(R.id.vPatientName).setText("是否绑定到机构")
            // Html.fromHtml renders both organization names in red font tags; the names are
            // inserted into the markup as they are.
            view.findViewById<AppCompatTextView>(R.id.vMessage).setText(Html.fromHtml("您已经与<font color='#FF0000'>${it.oldOrganizationName}</font>进行绑定，是否解除绑定，并绑定到<font color='#FF0000'>${it.newOrganizationName}</font>？ "))


            // Retries the login with the invitation code and force set. Unlike the
            // first attempt in login(), isFast is false here.
            view.findViewById<AEyeButton>(R.id.vOk).setText("绑定到新机构")
            view.findViewById<AEyeButton>(R.id.vOk).setOnClickListener {
                val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
                val psd = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()
                val icode = requireView().findViewById<TextInputEditText>(R.id.invitationCode).text.toString()
                viewModel.normalLogin(phone, psd, icode, force = true, isFast = false)
                dialog.dismiss()
            }

            view.findViewById<AEyeButton>(R.id.vCancel).setText("放弃并进入")
            // Logs in again with no invitation code and force false, so the login goes on without
            // binding to the new organization.
            view.findViewById<AEyeButton>(R.id.vCancel).setOnClickListener {
                val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
                val psd = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()
                viewModel.normalLogin(phone, psd, null, force = false, isFast = false)
                dialog.dismiss()
            }
            dialog.show()
        })

        // When LTPValue is 1, it is set to 2 and, as the SMS login does, RESULT_OK with the kept vision
        // values is returned to the calling activity.
        // Otherwise the tablet or phone home screen starts. In both cases this activity finishes,
        // so Back does not return to the login screen.
        viewModel.loginSuccess.observe(this, Observer {
            it?.let {
                if(LTPValue == 1){
                    LTPValue = 2
                    activity!!.setResult(Activity.RESULT_OK, Intent().putExtras(activity!!.intent))
                    activity!!.finish()
                }else{
                    activity?.let {
                        if(isTablet()){
                                it.startActivity(Intent(context, SelectOperatingActivity::class.java))
                                it.finish()
                        }else{
                                it.startActivity(Intent(context!!, HomeActivity::class.java))
                                it.finish()
                        }

                    }
                }
            }
        })
    }

    /**
     * Keeps the login button disabled, with the pressed-down background, until the password has at
     * least 8 characters: 7 characters keeps it disabled, 8 enables it. Only the password length
     * is checked; the phone field does not affect the button.
     */
    private fun monitorPsd() {
        /*监控登陆转态*/
        requireView().findViewById<Button>(R.id.loginBtn).isEnabled = false
        requireView().findViewById<Button>(R.id.loginBtn).background = resources.getDrawable(
            R.drawable.bg_login_btn_down
        )

        requireView().findViewById<TextInputEditText>(R.id.password).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The check runs after every edit, so deleting back below 8 characters disables
                // the button again.
                if ((s!!.length >= 8)) {
                    requireView().findViewById<Button>(R.id.loginBtn).isEnabled = true
                    requireView().findViewById<Button>(R.id.loginBtn).background =
                        resources.getDrawable(
                            R.drawable.bg_login_btn
                        )
                } else {
                    requireView().findViewById<Button>(R.id.loginBtn).isEnabled = false
                    requireView().findViewById<Button>(R.id.loginBtn).background =
                        resources.getDrawable(
                            R.drawable.bg_login_btn_down
                        )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        }
        )
    }

    /*去注册界面*/
    internal fun goRegister() {
        // Uses the navigation graph action from this fragment, so it only works while this
        // fragment is the current destination.
        navController.navigate(R.id.action_phoneLoginFragment_to_registerFragment)
    }

    /*去重置密码界面*/
    private fun goChangePassword() {
        navController.navigate(R.id.action_phoneLoginFragment_to_resetPasswordFragment)
    }

    /*普通登录*/
    private fun login() {
        // The invitation code is sent as the field's text even when it is empty, unlike the cancel
        // path of the conflict dialog, which passes null.
        val phone = requireView().findViewById<TextInputEditText>(R.id.phone).text.toString()
        val psd = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()
        val icode = requireView().findViewById<TextInputEditText>(R.id.invitationCode).text.toString()
        viewModel.normalLogin(phone, psd, icode, force = false, isFast = true)
    }

    /**
     * Only tablets react. For example, with a root view of 1600 px and a fragment view of 1100 px
     * the keyboard height is 500, which is over 200, so the image is hidden, the padding shrinks
     * to 20dp and the input guideline moves to 5%. Otherwise the 50dp padding, the image and the
     * 30% guideline are restored.
     */
    override fun onGlobalLayout() {

        // After the fragment's view is destroyed, view is null and the callback does nothing.
        this.view?.let { view ->
            // height covered by the soft keyboard (root height minus fragment height)
            val keyboardHeight = view.rootView?.height!! - view.height
            if (isTablet()){
                if(keyboardHeight > 200){
                    requireView().findViewById<ImageView>(R.id.imageView4)?.visibility=View.GONE
                    // dp converts 20 density-independent pixels to pixels for setPadding, which
                    // takes whole pixels, hence toInt.
                    val twentyDp = view.context?.dp(20f)!!.toInt()
                    requireView().findViewById<ConstraintLayout>(R.id.constraintLayout8)?.setPadding(twentyDp,twentyDp,twentyDp,twentyDp)
                    requireView().findViewById<Guideline>(R.id.inputGuide)?.setGuidelinePercent(0.05f)
                }else{
                    requireView().findViewById<ImageView>(R.id.imageView4)?.visibility=View.VISIBLE
                    val fiftyDp = view.context?.dp(50f)!!.toInt()
                    requireView().findViewById<ConstraintLayout>(R.id.constraintLayout8)?.setPadding(fiftyDp,fiftyDp,fiftyDp,fiftyDp)
                    requireView().findViewById<Guideline>(R.id.inputGuide)?.setGuidelinePercent(0.3f)

                }
            }
        }

    }
}
