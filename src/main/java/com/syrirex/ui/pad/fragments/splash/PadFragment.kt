/*
 * Decides where the pad app goes at startup based on getFamilyOrMechanism: a value of 1 takes the
 * family path, 2 opens PadBindingActivity, and any other value opens SelectSceneActivity, each
 * finishing the host activity. On the family path, a logged-in user's id and token go to
 * SplashViewModel.tokenLogin. The tokenSuccess observer then opens SelectOperatingActivity on true
 * or restarts login on false. The observer is registered before the routing runs so that the
 * result of tokenLogin is not missed.
 */
package com.syrirex.ui.pad.fragments.splash

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.getFamilyOrMechanism
import com.syrirex.common.safeObserver
import com.syrirex.ui.mobile.fragments.splash.SplashViewModel
import com.syrirex.ui.pad.activitys.PadBindingActivity
import com.syrirex.ui.pad.activitys.SelectOperatingActivity
import com.syrirex.ui.pad.activitys.SelectSceneActivity
import com.tencent.bugly.crashreport.CrashReport
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class PadFragment : Fragment() {
    private val authenticator: Authenticator by inject()
    private val viewModel: SplashViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observed with the fragment as lifecycle owner; a null value is skipped by let, so only a
        // definite true or false causes navigation.
        viewModel.tokenSuccess.observe(this, safeObserver { success ->
            success?.let {
                if (success) {
                    activity?.let {
                        it.startActivity(Intent(context, SelectOperatingActivity::class.java))
                        it.finish()
                    }
                } else {
                    authenticator.startLoginProcess(activity!!)
                    activity?.finish()
                }
            }
        })
        when (getFamilyOrMechanism(this)) {
            1 -> readyToStart()
            2 -> {
                // The isAdded checks keep this branch and the next one from navigating when the
                // fragment is not attached.
                if (isAdded) {
                    CrashReport.putUserData(context, "scene", "screening")
                    startActivity(Intent(context!!, PadBindingActivity::class.java))
                    activity?.finish()
                }
            }
            else -> {
                if (isAdded) {
                    startActivity(Intent(context, SelectSceneActivity::class.java))
                    activity?.finish()
                }
            }
        }
    }

    private fun readyToStart() {
        CrashReport.putUserData(context, "scene", "family")
        // Without a logged-in user, the token check is skipped and the login process starts
        // directly.
        if (authenticator.isLogin()) {
            viewModel.tokenLogin(
                authenticator.getLoginUser().id,
                authenticator.getLoginUser().authToken
            )
        } else {
            authenticator.startLoginProcess(activity!!)
            activity?.finish()
        }
    }
}
