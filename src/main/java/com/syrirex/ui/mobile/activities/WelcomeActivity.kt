package com.syrirex.ui.mobile.activities

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.common.isTablet
import com.syrirex.ui.mobile.fragments.intro.IntroFragment
import com.syrirex.ui.mobile.fragments.splash.SplashFragment
import com.syrirex.ui.pad.fragments.splash.PadFragment
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

/**
 * Launcher, also opened by notifications. It hosts one start-up fragment in R.id.navHost: PadFragment
 * on tablets, IntroFragment on a phone's first launch (IntroFragment clears "fresh_install"),
 * SplashFragment otherwise. Each fragment finishes this activity once it has routed.
 */
class WelcomeActivity : AppCompatActivity() {

    private val sp: SharedPreferences by inject(named("config"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        if (savedInstanceState == null) {
            val fragment: Fragment = when {
                isTablet(resources) -> PadFragment()
                sp.getBoolean("fresh_install", true) -> IntroFragment()
                else -> SplashFragment()
            }
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.navHost, fragment)
                .commit()
        }
    }
}
