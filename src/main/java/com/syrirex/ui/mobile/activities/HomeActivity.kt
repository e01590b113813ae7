/*
 * Hosts the home screen: a bottom navigation bar drives a navigation graph, and a mask overlay
 * stays visible until the user first picks a tab, with that choice kept in a stored preference.
 * The shared LTPValue acts as a gate: when it is 1, the profile and user-info tabs open
 * LoginActivity instead, and device registration is skipped. onResume sets it back to 0 once the
 * authenticator reports a login. Leaving needs two back presses within 2.5 seconds, and the chat
 * service is opened in onStart and closed in onDestroy.
 */
package com.syrirex.ui.mobile.activities

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.LTPValue
import com.syrirex.common.Preference
import com.syrirex.common.UmengHelper
import com.google.android.material.snackbar.Snackbar
import com.meiqia.core.MQManager
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.activity_home.*
import org.koin.android.ext.android.inject

class HomeActivity : AppCompatActivity() {
    /**
     * Uptime in ms of the last back press that showed the exit hint; it starts at 0.
     */
    private var prePressTime: Long = 0

    /**
     * Stored under "task_show" with a default of true, so the mask shows on every launch until any
     * bottom-nav selection clears it.
     */
    private var isTaskShow by Preference(this, "task_show", true)

    /**
     * Lazy because the navHost view only exists after setContentView.
     */
    private val navController by lazy { Navigation.findNavController(this, R.id.navHost) }

    private val authenticator: Authenticator by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        PushAgent.getInstance(Utils.context).onAppStart()
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        if (isTaskShow) {
            masked.visibility = View.VISIBLE
        } else {
            masked.visibility = View.GONE
        }
        //注册友盟设备
        if (LTPValue != 1) {
            // The alias is the logged-in user's id, which is why this is skipped when LTPValue is
            // 1.
            UmengHelper.register(application).setAlias(authenticator.getLoginUser().id)
        }
        // The graph must be set before the bottom bar is wired to this controller.
        navController.setGraph(R.navigation.nav_home)
        NavigationUI.setupWithNavController(vBottomNav, navController)
        initEvent()
    }

    private fun initEvent() {
        // The listener navigates by hand and always returns false, so the bar does not mark the
        // tapped item as selected.
        vBottomNav.setOnNavigationItemSelectedListener { item ->
            masked.visibility = View.GONE
            isTaskShow = false
            when (item.itemId) {
                R.id.VTStep1HomeFragment -> navController.navigate(item.itemId)
                R.id.homeFragment -> navController.navigate(item.itemId)
                R.id.profileFragment -> {
                    // Redirects to login instead of navigating whenever the gate value is 1; the
                    // same rule applies to userInfoFragment below.
                    if (LTPValue == 1) {
                        startActivity(Intent(this, LoginActivity::class.java))
                    } else {
                        navController.navigate(item.itemId)
                    }
                }
                R.id.userInfoFragment -> {
                    if (LTPValue == 1) {
                        startActivity(Intent(this, LoginActivity::class.java))
                    } else {
                        navController.navigate(item.itemId)
                    }
                }
                else -> {
                    // Unknown items fall back to the options handling; its result is ignored
                    // because the listener returns false anyway.
                    super.onOptionsItemSelected(item)
                }
            }
            false
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two presses less than 2500 ms apart finish the activity; for example, presses at
            // 10000 and 11200 (gap 1200) exit, while a second press at 13000 (gap 3000) only shows
            // the hint again and resets the time.
            if (SystemClock.uptimeMillis() - prePressTime < 2500) {
                this.finish()
            } else {
                prePressTime = SystemClock.uptimeMillis()
                Snackbar.make(
                    vBottomNav, getString(R.string.exit_app_hint), Snackbar.LENGTH_SHORT
                ).show()
            }
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onResume() {
        super.onResume()
        if (authenticator.isLogin()) {
            // Clears the gate after a login, so the profile tabs stop redirecting to
            // LoginActivity.
            LTPValue = 0
        }
    }

    /**
     * Left empty so the system back action does nothing here and leaving only goes through the
     * double press in onKeyDown.
     */
    override fun onBackPressed() {
    }

    override fun onStart() {
        super.onStart()
        // Opened on every start but closed only in onDestroy, not in onStop.
        MQManager.getInstance(this).openMeiqiaService()
    }

    override fun onDestroy() {
        super.onDestroy()
        //关闭美洽SDK服务
        MQManager.getInstance(this).closeMeiqiaService()
        // Marks the chat client offline after the service is closed.
        MQManager.getInstance(this).setClientOffline()
    }


}
