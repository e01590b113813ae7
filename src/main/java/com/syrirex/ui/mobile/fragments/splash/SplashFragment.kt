/*
 * Shows a splash layout, then routes the user once a one-second countdown, restarted on every
 * resume, runs out. With no stored login it starts the login flow and finishes the host activity;
 * with one it asks SplashViewModel to check the stored id and token. The answer comes back through
 * tokenSuccess, observed from onActivityCreated: true opens HomeActivity, false starts the login
 * flow, and either way the host activity is finished. The timer field is shared between onResume
 * and onPause so that a pause can cancel the pending countdown.
 */
package com.syrirex.ui.mobile.fragments.splash

import android.os.Bundle
import android.content.Intent
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.safeObserver
import com.syrirex.ui.mobile.activities.HomeActivity
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashFragment : Fragment() {

    private val authenticator: Authenticator by inject()
    private val viewModel: SplashViewModel by viewModel()
    /**
     * Holds the countdown made by readyToStart so onPause can cancel it; each resume replaces it
     * with a new one.
     */
    private var timer: CountDownTimer? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onResume() {
        super.onResume()
        readyToStart()
    }

    /** The timer pauses with the screen and starts afresh on the next resume. */
    override fun onPause() {
        super.onPause()
        timer?.cancel()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null value is skipped by let, so only true or false trigger navigation.
        viewModel.tokenSuccess.observe(this, safeObserver { tokenSuccess ->
            tokenSuccess?.let {
                if (it) { // user already login
                    activity?.startActivity(Intent(activity!!, HomeActivity::class.java))
                    activity?.finish()
                } else { // need to login
                    authenticator.startLoginProcess(activity!!)
                    activity?.finish()
                }
            }
        })
    }

    private fun readyToStart() {
        // give 1 second to show splash screen, then start
        timer = object : CountDownTimer(1000, 1000) {
            override fun onFinish() {
                when (authenticator.isLogin()) {
                    // The server check's outcome does not come back here but later, through the
                    // tokenSuccess observer.
                    true -> viewModel.tokenLogin(authenticator.getLoginUser().id, authenticator.getLoginUser().authToken)
                    false -> {
                        authenticator.startLoginProcess(activity!!)
                        activity?.finish()
                    }
                }
            }

            // The interval equals the whole duration, so ticks carry no work and only onFinish
            // matters.
            override fun onTick(millisUntilFinished: Long) {}
        }.start()

    }
}
