/*
 * Checks how WelcomeActivity routes each kind of start: a first launch shows the intro, then
 * login; a later launch checks the stored token against the server and opens Home or asks for
 * login; a tablet in family mode opens the operating menu or asks for login. Each test has a new
 * app, so "fresh_install" is unset and getBoolean falls back to its default of true until notFresh
 * or the intro clears it. Login shows up as a request to Android's account manager, not as a
 * started activity, so tests check loginRequested and nextScreen separately. The last two tests
 * cover account replacement on login and the crash log.
 */
package com.syrirex

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.mobile.activities.WelcomeActivity
import com.syrirex.ui.mobile.fragments.intro.IntroFragment
import com.syrirex.ui.mobile.fragments.splash.SplashFragment
import com.syrirex.ui.pad.activitys.SelectOperatingActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** P1 and T1: the launcher routes a new user, a returning user and a tablet. */
class StartTest : AppTest() {
    /**
     * The fragment in Welcome's navHost container, which shows which branch Welcome chose.
     */
    private fun <T : FragmentActivity> T.shown() = supportFragmentManager.findFragmentById(R.id.navHost)

    /**
     * commit writes synchronously, so the value is stored before the activity launched next reads
     * it.
     */
    private fun notFresh() = app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("fresh_install", false).commit()

    @Test
    fun firstLaunchShowsTheIntroThenTheLogin() {
        val welcome = launch(WelcomeActivity::class.java, launcher())
        val intro = welcome.shown() as IntroFragment

        intro.requireView().findViewById<View>(R.id.skipBtn).performClick()

        assertTrue(loginRequested())
        assertTrue(welcome.isFinishing)
        // The default is true, so this passes only if skipping wrote false.
        assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("fresh_install", true))
    }

    @Test
    fun laterLaunchChecksTheStoredTokenAndOpensHome() {
        notFresh()
        logInLocally(server.addUser("13800000001", "password1"))

        val welcome = launch(WelcomeActivity::class.java, launcher())
        assertTrue(welcome.shown() is SplashFragment)
        // The splash routes only after a second on the main clock, and the token check then runs
        // against the server, which waitUntil waits for.
        pass(Duration.ofSeconds(1))

        waitUntil { nextScreen() != null }
        assertEquals(HomeActivity::class.java.name, nextScreen())
    }

    @Test
    fun laterLaunchWithARejectedTokenAsksToLogIn() {
        notFresh()
        val user = server.addUser("13800000002", "password1")
        // A token the server never issued is stored locally, so the check at start fails on the
        // server side.
        runBlocking { authenticator.loginAccount(user.id, user.phone, "token the server never gave", user.phone) }

        launch(WelcomeActivity::class.java, launcher())
        pass(Duration.ofSeconds(1))

        waitUntil { loginRequested() }
        // The rejected token leads to an account-manager login request only, with no activity
        // started.
        assertEquals(null, nextScreen())
    }

    @Test
    fun splashLeftWithinASecondWaitsUntilItIsBack() {
        notFresh()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launcher()).setup()
        // Stopped before its second is up, the splash must not route; once resumed, it routes
        // after another second.
        welcome.pause().stop()
        pass(Duration.ofSeconds(1))
        assertFalse(loginRequested())

        welcome.restart().start().resume()
        pass(Duration.ofSeconds(1))
        assertTrue(loginRequested())
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    fun tabletInFamilyModeChecksTheTokenThenOpensTheOperatingMenu() {
        // The key must match the app's exactly, double space included; 1 is the value this test
        // pairs with family mode.
        app.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putInt("family or  mechanism", 1).commit()
        logInLocally(server.addUser("13800000003", "password1"))

        launch(WelcomeActivity::class.java, Intent(launcher()))

        waitUntil { nextScreen() != null }
        assertEquals(SelectOperatingActivity::class.java.name, nextScreen())
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    fun tabletInFamilyModeWithoutAnAccountAsksToLogIn() {
        app.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putInt("family or  mechanism", 1).commit()

        launch(WelcomeActivity::class.java, launcher())

        // With no account there is no server check to wait for: the login request is made while
        // the activity sets up.
        assertTrue(loginRequested())
    }

    @Test
    fun loggingInReplacesAccountsLeftFromBefore() {
        // Two leftover accounts of the app's type, with empty passwords, exist before the login.
        listOf("旧账号一", "旧账号二").forEach { AccountManager.get(app).addAccountExplicitly(Account(it, "com.syrirex"), "", null) }
        val user = server.addUser("13800000004", "password1")
        logInLocally(user)
        // getLoginUser returns the newly logged-in user, not one of the leftover accounts.
        assertEquals(user.phone, authenticator.getLoginUser().phone)
    }

    @Test
    fun uncaughtExceptionIsWrittenToTheCrashLog() {
        // join waits until the thread has died, so the default handler set in the app's onCreate
        // has written the log before the check.
        Thread { throw IllegalStateException("crash") }.apply { start(); join() }
        // orEmpty treats a missing crash directory, where list() gives null, as empty.
        assertTrue(File(app.cacheDir, "crash").list().orEmpty().isNotEmpty())
    }
}
