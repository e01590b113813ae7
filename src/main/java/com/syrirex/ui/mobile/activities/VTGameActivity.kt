/*
 * Runs the vision test flow full screen at a fixed brightness and seeds its navigation graph with
 * a profile id and age from the intent. On the game step, Back asks for confirmation first. The
 * keep-screen-on flag is held from onCreate until onDestroy.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.common.enterFullScreen
import com.syrirex.ui.mobile.fragments.vt.vtGame.VTStep5AdjustGlassFragmentArgs
import com.umeng.message.PushAgent

class VTGameActivity : AppCompatActivity() {
    private lateinit var navController: NavController
    /**
     * -1 means the intent carried no profileId extra; the value is passed on as is.
     */
    private var profileId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags and brightness are set before super.onCreate and setContentView. 0.9 sits
        // on the window's 0–1 brightness scale and overrides the system level while this window is
        // shown.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        with(window) {
            this@VTGameActivity.enterFullScreen()
            attributes = attributes.apply {
                screenBrightness = 0.9f
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vision_test_game)
        PushAgent.getInstance(Utils.context).onAppStart()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        profileId = intent.getLongExtra("profileId", -1)
        val age = intent.getIntExtra("age", -1)
        navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Setting the graph with this bundle hands profileId and age, each -1 if absent, to the
        // start destination as its arguments.
        navController.setGraph(R.navigation.nav_vision_test,
                VTStep5AdjustGlassFragmentArgs.Builder()
                        .setProfileId(profileId)
                        .setAge(age)
                        .build()
                        .toBundle())
    }

    override fun onBackPressed() {
        // Only the game step asks before leaving. Confirming finishes the whole activity rather
        // than popping one step, and cancelling keeps the test running.
        if (navController.currentDestination != null && navController.currentDestination!!.id == R.id.step6GameFragment) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.warning_exit_vision_test)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        this.finish()
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
