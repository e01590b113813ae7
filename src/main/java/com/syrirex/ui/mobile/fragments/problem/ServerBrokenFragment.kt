/*
 * Shows a server-failure screen whose refresh button logs a "click refresh" event and then calls
 * onRefreshListener, which the host sets; if no listener is set, a click only logs.
 */
package com.syrirex.ui.mobile.fragments.problem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.ui.view.AEyeButton

class ServerBrokenFragment : Fragment() {
    /**
     * Not saved with the fragment, so the host must set it again after recreation.
     */
    var onRefreshListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_server_broken, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AEyeButton>(R.id.refreshBtn)
            .setOnClickListener {
                amp().logEvent("click refresh")
                onRefreshListener?.invoke()
            }
    }
}
