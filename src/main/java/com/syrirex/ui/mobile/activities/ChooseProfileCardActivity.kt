/*
 * Shows the profile card choice layout with its toolbar as the action bar, and maps the home item
 * to back navigation.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import anet.channel.util.Utils
import com.syrirex.R
import com.umeng.message.PushAgent

class ChooseProfileCardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_profile_card)
        PushAgent.getInstance(Utils.context).onAppStart()

        // Home-as-up is not enabled here, unlike the other screens, so no up arrow is requested by
        // this activity.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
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
        // Reached only for a null item, since each non-null item returns from inside run.
        return false
    }
}
