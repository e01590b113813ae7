/*
 * Shows the About screen: a version row, a sign-out button and an action bar with a title and an
 * up arrow. The sign-out button asks AboutViewModel to log out. The fragment observes the view
 * model's error and logoutSuccess LiveData. When logoutSuccess emits, it opens LoginActivity in a
 * fresh task so the settings screens are dropped.
 */
package com.syrirex.ui.mobile.fragments.settings.about

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.handleException
import com.syrirex.common.safeObserver
import com.syrirex.ui.mobile.activities.LoginActivity
import com.syrirex.ui.view.AEyeItemView
import org.koin.androidx.viewmodel.ext.android.viewModel

class AboutFragment : Fragment() {
    private val viewModel: AboutViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The version text is a fixed literal here; it is not read from package info.
        this.view!!.findViewById<AEyeItemView>(R.id.versionItem)
            .setValue("v2.3.4 (1912131510)")
        val signOutBtn = this.view!!.findViewById<TextView>(R.id.signOutBtn)
        signOutBtn.setOnClickListener {
            amp().logEvent("click logout")
            // Logout runs in the view model, and navigation waits for logoutSuccess to emit.
            viewModel.logout()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity).apply {
            supportActionBar?.let {
                it.title = getString(R.string.fragment_title_about_app)
                it.setDisplayHomeAsUpEnabled(true)
            }
        }
        viewModel.error.observe(this, safeObserver {
            // Errors are handled only while the fragment is attached to a context.
            context?.let { ctx ->
                ctx.handleException(it)
            }
        })
        viewModel.logoutSuccess.observe(this, Observer {
            val intent = Intent(activity, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the current task before LoginActivity
            // starts, so Back cannot return to settings.
            intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    .or(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        })
    }
}
