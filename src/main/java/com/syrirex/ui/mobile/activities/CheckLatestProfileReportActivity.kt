/*
 * Shows the latest report for the profile id passed in the intent. The view model refreshes the
 * profile and publishes its report API version, and the version observer uses it to choose a V0 or
 * V1 details fragment for the content container. Separately, the login user's glasses-binding
 * state decides whether a bottom button row is shown. That button swaps the content for a binding
 * fragment. The binding flag set by the user observer is read whenever a report fragment is built.
 */
package com.syrirex.ui.mobile.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.ui.mobile.fragments.bindDevice.BindDeviceFragment
import com.syrirex.ui.mobile.fragments.report.report.V0ProfileDetailsFragment
import com.syrirex.ui.mobile.fragments.report.report.V1ProfileDetailsFragment
import com.syrirex.ui.view.AEyeButton
import com.umeng.message.PushAgent
import org.koin.androidx.viewmodel.ext.android.viewModel

class CheckLatestProfileReportActivity : AppCompatActivity() {

    /**
     * showProfileDetails sets only the profile id, so the binding flag is read with its default of
     * false unless the intent carries it.
     */
    companion object {
        private const val IN_PROFILE_ID = "profile id"
        private const val IS_BANG_DING = "is bangding aeye"

        /**
         * Passing -1 as profileId means no id, so no report is loaded.
         */
        fun showProfileDetails(context: Context, profileId: Long) {
            val intent = Intent(context, CheckLatestProfileReportActivity::class.java)
            intent.putExtra(IN_PROFILE_ID, profileId)
            context.startActivity(intent)
        }
    }

    private val viewModel: CheckLatestProfileReportViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        PushAgent.getInstance(Utils.context).onAppStart()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            title = "最近一次报告"
            setDisplayHomeAsUpEnabled(true)
        }

        // A var because the user observer below overwrites it; the version observer reads its
        // current value when it builds a fragment.
        var isBingding = intent.getBooleanExtra(IS_BANG_DING, false)
        // -1 marks a missing id: loading is skipped, no version arrives, and the progress bar
        // stays shown.
        val inProfileId = intent.getLongExtra(IN_PROFILE_ID, -1L)

        viewModel.reportVersion.observe(this, Observer { version ->
            if (null == version) return@Observer
            findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
            // After a configuration change the restored content (report or binding) stays.
            if (supportFragmentManager.findFragmentById(R.id.content) != null) return@Observer
            // "" comes from the view model when the profile or its report is missing, and is
            // handled like "1" and "2".
            when (version) {
                "2", "1", "" -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(
                            R.id.content, V1ProfileDetailsFragment.newInstance(
                                inProfileId, isBingding
                            )
                        )
                        .commit()
                }
                "0" -> {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(
                            R.id.content, V0ProfileDetailsFragment.newInstance(
                                inProfileId, isBingding
                            )
                        )
                        .commit()
                }
                else -> throw IllegalStateException("Not Supported Report")
            }
        })

        // Loading happens only on first creation. After a configuration change, the retained view
        // model delivers its last version to the observer above again, which keeps the restored
        // fragment.
        if (savedInstanceState == null) {
            // Only a real id triggers loading; the default -1 leaves the screen without a report.
            if (inProfileId != -1L) {
                viewModel.loadProfile(inProfileId)
            }
        }

        viewModel.userInfo.observe(this, Observer { loginUser ->
            if (loginUser.isBindWithGlass) {
                findViewById<LinearLayout>(R.id.layoutBtn).apply {
                    visibility = View.GONE
                }

                // Report fragments built after this point receive true.
                isBingding = true
            } else {
                // When not bound, the button row offers binding glasses, and its click hides the
                // row and shows the binding fragment.
                isBingding = false
                findViewById<AEyeButton>(R.id.nextStepButton).run {
                    text = "绑定小易眼镜"
                }

                findViewById<LinearLayout>(R.id.layoutBtn).apply {
                    // Hidden while the binding started from it is shown.
                    visibility = if (supportFragmentManager.findFragmentById(R.id.content) is BindDeviceFragment) View.GONE else View.VISIBLE
                }

                findViewById<AEyeButton>(R.id.nextStepButton).run {
                    setOnClickListener {
                        amp().logEvent("click next")
                        // Qualified with the activity, because inside run the receiver is the
                        // button, and an unqualified findViewById would search only the button's
                        // own subtree.
                        this@CheckLatestProfileReportActivity.findViewById<LinearLayout>(R.id.layoutBtn).apply {
                            visibility = View.GONE
                        }
                        userNotBindGlassProgress()
                    }
                }
            }
        })

        // The view model sets the user synchronously, and the observer above receives it once the
        // activity is started.
        viewModel.checkAeyeBound()
    }

    /**
     * Replaces any report fragment in the content container; the version observer then leaves this
     * fragment in place after a configuration change.
     */
    fun userNotBindGlassProgress() {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content, BindDeviceFragment())
            .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.run {
            return when (itemId) {
                android.R.id.home -> {
                    onBackPressed()
                    true
                }
                else -> super.onOptionsItemSelected(this)
            }
        }
        // Reached only for a null item.
        return false
    }
}
