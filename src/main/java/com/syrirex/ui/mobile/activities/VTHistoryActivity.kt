/*
 * Hosts VTHistoryFragment in the navHost container and forwards the profile id from the intent to
 * it as a fragment argument under the same key.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import anet.channel.util.Utils
import com.syrirex.R
import com.syrirex.ui.mobile.fragments.vtHistory.VTHistoryFragment
import com.umeng.message.PushAgent

class VTHistoryActivity : AppCompatActivity() {
    companion object {
        /**
         * Key shared by the incoming intent extra and the fragment's argument bundle.
         */
        const val IN_PROFILE_ID = "profile id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vthistory)
        setSupportActionBar(findViewById(R.id.toolbar))
        PushAgent.getInstance(Utils.context).onAppStart()
        // Runs on every onCreate, including after recreation, and replaces any restored fragment
        // with a new one. A missing extra becomes -1.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.navHost, VTHistoryFragment().apply {
                    arguments = Bundle().apply {
                        putLong(IN_PROFILE_ID, intent.getLongExtra(IN_PROFILE_ID, -1))
                    }
                })
                .commit()
    }

    /**
     * Up acts as Back; null items are unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item == null) {
            false
        } else {
            if (item.itemId == android.R.id.home) {
                onBackPressed()
                true
            } else {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
