/*
 * Puts the profile enrollment fragment into the navHost container. The fragment is created with
 * the intent's profile id, or -1 when that extra is absent.
 */
package com.syrirex.ui.mobile.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.syrirex.R
import com.syrirex.ui.mobile.fragments.enrollProfile.EnrollProfileFragment

class EnrollProfileActivity : AppCompatActivity() {

    companion object {
        /**
         * Public, so that launching code can store the id under the same key that onCreate reads.
         */
        const val IN_PROFILE_ID = "profile id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enroll_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        // This runs on every creation, including after a configuration change, so any restored
        // fragment is replaced by a new instance.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.navHost, EnrollProfileFragment.create(intent.getLongExtra(IN_PROFILE_ID, -1)))
            .commit()
    }
}
