/*
 * Sets up the settings screen. It inflates the layout, reports the app start to the push agent,
 * and installs the toolbar as the action bar with an up arrow. On a fresh start it places the
 * settings home fragment. A tap on the up arrow is treated as a back press, so it pops a
 * sub-screen before it leaves the activity.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.ui.mobile.fragments.settings.home.SettingsHomeFragment
import com.umeng.message.PushAgent

/**
 * Hosts SettingsHomeFragment in the navHost container; its sub-screens replace it there with a
 * back stack entry.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        PushAgent.getInstance(Utils.context).onAppStart()
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only on a fresh start: after recreation the fragment manager restores the shown screen
        // itself, and a second replace would discard it and its state.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.navHost, SettingsHomeFragment())
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in onCreate, and routing it to onBackPressed
        // makes up and back behave the same.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
