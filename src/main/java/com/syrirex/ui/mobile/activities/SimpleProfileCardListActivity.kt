/*
 * Displays a profile card list whose content is defined by its layout; the activity only sets the
 * toolbar as the action bar and reports the app start to the push agent.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import anet.channel.util.Utils
import com.syrirex.R
import com.umeng.message.PushAgent

class SimpleProfileCardListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_profile_card_list)
        PushAgent.getInstance(Utils.context).onAppStart()
        setSupportActionBar(findViewById(R.id.toolbar))
    }

    /**
     * Routes the Up button to Back; null items return false.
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
