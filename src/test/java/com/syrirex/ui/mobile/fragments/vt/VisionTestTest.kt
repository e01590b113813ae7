/*
 * Runs the vision-test flows on screen, replaying the child's gestures as raw touch events through
 * swipe and tap. One flow starts from Home's vision-test tab, which first opens the gesture
 * tutorial. Another checks the tutorial alone, including its voice clips and audio focus. The last
 * is a trial from the login screen whose local result is saved after logging in. playGame plays
 * steps 5 and 6 the same way in every flow, so every stored result is 4.9 right and 4.7 left.
 * until drives the main looper and background threads in small real-time steps, with a one-minute
 * limit.
 */
package com.syrirex.ui.mobile.fragments.vt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.syrirex.AppTest
import com.syrirex.R
import com.syrirex.common.LTPValue
import com.syrirex.common.VisionAssets
import com.syrirex.repo.data.EDirection
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.stubserver.StubServer
import com.syrirex.ui.mobile.activities.GestureTutorialActivity
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.mobile.activities.LoginActivity
import com.syrirex.ui.mobile.activities.VTGameActivity
import com.syrirex.ui.mobile.activities.VTHistoryActivity
import com.syrirex.ui.mobile.activities.VTStepsActivity
import com.syrirex.ui.mobile.activities.VTStepsWebViewActivity
import com.syrirex.ui.mobile.activities.WelcomeActivity
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep1HomeFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep3ChooseProfileFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep4TipsFragment
import com.syrirex.ui.mobile.fragments.vt.vtSteps.steps.VTStep7ReportFragment
import com.syrirex.ui.view.AEyeVisionTestView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** A finger's straight swipe over [view] by (dx, dy) pixels. */
internal fun swipe(view: View, dx: Float, dy: Float) {
    // All three events share the same down time and are 20 ms apart, from (400, 400) to the offset
    // point.
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400f, 400f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 400f + dx, 400f + dy, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 400f + dx, 400f + dy, 0))
}

/**
 * Each direction is a 300-pixel swipe along one axis; negative y is up.
 */
internal fun swipe(view: View, direction: EDirection) = when (direction) {
    EDirection.UP -> swipe(view, 0f, -300f)
    EDirection.DOWN -> swipe(view, 0f, 300f)
    EDirection.LEFT -> swipe(view, -300f, 0f)
    EDirection.RIGHT -> swipe(view, 300f, 0f)
}

/** Taps [view] once, or [times] times in quick succession. */
internal fun tap(view: View, times: Int = 1) {
    // Taps start 100 ms apart, and each press lasts 50 ms.
    val start = SystemClock.uptimeMillis()
    repeat(times) {
        val time = start + it * 100
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400f, 400f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 400f, 400f, 0))
    }
}

/** P14, P15 and P7: the vision test from its tab, the gesture tutorial, and a trial result saved after logging in. */
class VisionTestTest : AppTest() {

    @Before
    fun newProcess() {
        // The mode flag is a static of the app: each test starts it as a new process would.
        LTPValue = 0
    }

    /** Lets the app's clock and its background work run until [done] holds. */
    private fun until(done: () -> Boolean) {
        // A wall-clock limit of one minute; the check fails the test with "timed out" once it is
        // passed.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the app's clock by 100 ms, then sleeps briefly so real background threads
            // get time to run.
            pass(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Opens the screen the app asked Android for, which must be [screen]. */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent = shadowOf(app).nextStartedActivity): ActivityController<T> {
        // The safe call makes an intent without a component fail the assertion instead of
        // throwing.
        assertEquals(screen.name, intent.component?.className)
        // setup() takes the activity through create, start and resume; the controller is returned
        // for later lifecycle steps.
        return Robolectric.buildActivity(screen, intent).setup()
    }

    /** The step shown in the activity's navHost, inside its NavHostFragment where it has one. */
    private fun FragmentActivity.step(): Fragment? =
        generateSequence(supportFragmentManager.findFragmentById(R.id.navHost)) { it.childFragmentManager.findFragmentById(R.id.navHost) }.lastOrNull()

    /** Home's vision-test tab; the gesture tutorial opens by itself at its first start. */
    private fun openVisionTestTab(home: HomeActivity): Intent {
        // Clicks the tab's bottom-navigation view by the destination's id.
        home.findViewById<View>(R.id.VTStep1HomeFragment).performClick()
        until { home.step() is VTStep1HomeFragment }
        // The started intent is returned so a caller can open the tutorial or leave it unopened.
        return shadowOf(app).nextStartedActivity.also {
            assertEquals(GestureTutorialActivity::class.java.name, it.component?.className)
        }
    }

    /** The letter the view marks as the one to answer. */
    private fun AEyeVisionTestView.markedLetter(): EDirection {
        // Reads private fields of the view by reflection, so renaming letters or currentIndex
        // breaks this helper.
        fun field(name: String) = AEyeVisionTestView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
        return (field("letters") as List<*>)[field("currentIndex") as Int] as EDirection
    }

    /**
     * Steps 5 and 6 played by a child who reads the letters down to level 10 (4.9) with the right eye and
     * level 8 (4.7) with the left, and swipes the wrong way at smaller ones; then "查看报告".
     */
    private fun playGame(game: VTGameActivity) {
        game.findViewById<View>(R.id.nextStepClick).performClick()
        // The game panel appears only after the first step is passed.
        until { game.findViewById<View>(R.id.gestureDetector) != null }
        val panel = game.findViewById<View>(R.id.gestureDetector)
        val screen = panel.parent as View
        val right = screen.findViewById<AEyeVisionTestView>(R.id.rightEyeTestView)
        val left = screen.findViewById<AEyeVisionTestView>(R.id.leftEyeTestView)
        val report = screen.findViewById<View>(R.id.nextStep)
        until {
            when {
                report.isShown -> true
                // Until the panel has a touch listener the test has not started, so one upward
                // swipe starts it.
                shadowOf(panel).onTouchListener == null -> {
                    swipe(panel, EDirection.UP) // "滑动屏幕 开始检测"
                    false
                }
                else -> {
                    // Only the eye under test is visible, and each eye has its own threshold.
                    val eye = if (right.visibility == View.VISIBLE) right else left
                    val seen = if (eye == right) AEyeLevel.Level10 else AEyeLevel.Level8
                    // Reads the number from the "Level N" label.
                    val level = screen.findViewById<TextView>(R.id.currentCheckedLevel).text.removePrefix("Level ").toString().toInt()
                    val letter = eye.markedLetter()
                    // Compares the label number with the threshold enum's ordinal plus one. At or
                    // below it the marked letter is swiped; above it the first other direction is
                    // swiped, a wrong answer.
                    if (level <= seen.ordinal + 1) swipe(panel, letter) else swipe(panel, EDirection.values().first { it != letter })
                    false
                }
            }
        }
        // The report button finishes the game and sets its result.
        report.performClick()
        assertTrue(game.isFinishing)
    }

    /** Plays the game the activity started for its result and hands the result back. */
    private fun testFrom(host: Activity) {
        // Consumed here, so it is also the request key the host's result is matched against.
        val request = shadowOf(app).nextStartedActivity
        val game = open(VTGameActivity::class.java, request).get()
        playGame(game)
        // Hands the game's own result code and data back to the host, as Android would on
        // finishing.
        shadowOf(host).receiveResult(request, shadowOf(game).resultCode, shadowOf(game).resultIntent)
    }

    private fun assertKeptResult(record: StubServer.Record) {
        // 4.9 and 4.7 match the levels playGame reads correctly for the right and left eyes.
        assertEquals(4.9f, record.rightEye)
        assertEquals(4.7f, record.leftEye)
    }

    @Test
    fun testFromTheTabIsStoredAndItsWebReportOpensTheHistory() {
        // Written before Welcome starts, so its read of the flag sees false.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("fresh_install", false).commit()
        val user = server.addUser("13700000001", "password1").apply { bindGlass = true }
        val child = server.addPatient(user, "小明", "2016-05-01", 1)
        logInLocally(user)
        // launcher() is the app's start intent; Welcome then starts the next screen by itself.
        launch(WelcomeActivity::class.java, launcher())
        until { nextScreen() != null }
        val home = open(HomeActivity::class.java).get()
        openVisionTestTab(home)
        val start = home.findViewById<TextView>(R.id.nextStepButton)
        // The start button's text changes once its data has loaded, so the click waits for it.
        until { start.text == "开始检测" }
        start.performClick()
        until { home.step() is VTStep4TipsFragment }
        home.findViewById<View>(R.id.startTestBtn).performClick()
        testFrom(home)

        until { nextScreen() != null }
        // single() fails unless the game produced exactly one record.
        val record = server.patient(child.id).records.single()
        assertKeptResult(record)
        val report = open(VTStepsWebViewActivity::class.java).get()
        val page = report.findViewById<BridgeWebView>(R.id.webView)
        // The record id is looked for between & separators, so it must be a whole query parameter
        // rather than a prefix of another number.
        assertTrue(shadowOf(page).lastLoadedUrl.contains("&id=${record.id}&"))
        // Simulates the web page calling the bridge handler named checkhistory.
        page.dispatch("checkhistory", "", CallBackFunction { })
        val history = shadowOf(app).nextStartedActivity
        assertEquals(VTHistoryActivity::class.java.name, history.component?.className)
        // A missing extra reads as 0, which fails the check.
        assertEquals(child.id, history.getLongExtra("profile id", 0))
    }

    /** Makes the voice clips playable and lists those the app plays. */
    private fun voices() = mutableListOf<DataSource>().also { played ->
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo() }
    }

    private fun openTutorialFromTheTab(phone: String): GestureTutorialActivity {
        logInLocally(server.addUser(phone, "password3"))
        // Opens the tutorial with the intent the tab started at its first start.
        return open(GestureTutorialActivity::class.java, openVisionTestTab(launch(HomeActivity::class.java))).get()
    }

    @Test
    fun gestureTutorialTeachesTheFiveGesturesToItsEnd() {
        val tutorial = openTutorialFromTheTab("13700000003")
        val played = voices()
        val panel = tutorial.findViewById<View>(R.id.gesture_panel)
        val pages = mutableListOf<String>()
        for (answer in listOf(EDirection.UP, EDirection.RIGHT, EDirection.LEFT, EDirection.DOWN)) {
            pages += tutorial.findViewById<TextView>(R.id.tutorialGestureTitle).text.toString()
            swipe(panel, answer)
            // 1500 ms lets the answer's feedback finish before the next page is read.
            pass(Duration.ofMillis(1500))
        }
        pages += tutorial.findViewById<TextView>(R.id.tutorialGestureTitle).text.toString()
        // A double tap is the fifth gesture, titled "看不清".
        tap(panel, times = 2)
        pass(Duration.ofMillis(1500))

        assertEquals(listOf("向上滑动", "向右滑动", "向左滑动", "向下滑动", "看不清"), pages)
        // Five correct answers each play the same clip.
        assertEquals(List(5) { DataSource.toDataSource(app, VisionAssets.afterLevel2) }, played)
        val done = tutorial.findViewById<View>(R.id.ok_i_got_it)
        assertTrue(done.isShown)
        done.performClick()
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun wrongTutorialGestureIsMarkedWrongAndTheTutorialGoesOn() {
        val tutorial = openTutorialFromTheTab("13700000006")
        val played = voices()
        val panel = tutorial.findViewById<View>(R.id.gesture_panel)
        swipe(panel, EDirection.DOWN)
        swipe(panel, EDirection.UP) // while the answer shows, another gesture is not taken
        pass(Duration.ofMillis(1500))

        // Only the error clip plays, which shows the second swipe was ignored.
        assertEquals(listOf(DataSource.toDataSource(app, VisionAssets.error)), played)
        assertEquals("向右滑动", tutorial.findViewById<TextView>(R.id.tutorialGestureTitle).text.toString())
    }

    @Test
    fun tutorialClosedRightAfterAGestureGoesNoFurtherAndGivesUpTheSound() {
        logInLocally(server.addUser("13700000007", "password3"))
        val tutorial = open(GestureTutorialActivity::class.java, openVisionTestTab(launch(HomeActivity::class.java)))
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // The focus request the tutorial made when it opened.
        val focus = audio.lastAudioFocusRequest.audioFocusRequest
        val letters = tutorial.get().findViewById<AEyeVisionTestView>(R.id.vt_test_view)
        swipe(tutorial.get().findViewById(R.id.gesture_panel), EDirection.UP)
        // Destroyed right after the swipe, before its feedback time has passed.
        tutorial.pause().stop().destroy()
        pass(Duration.ofMillis(1500))

        // The marked letter is still the first one, UP, so the tutorial did not move on after
        // being destroyed.
        assertEquals(EDirection.UP, letters.markedLetter())
        // The focus given up must be the same request that was taken.
        assertEquals(focus, audio.lastAbandonedAudioFocusRequest)
    }

    /** A trial from the login screen: Home without an account, its vision-test tab, the game, step 7's local report. */
    private fun trialToTheLocalReport(): ActivityController<VTStepsActivity> {
        // The practice button leads to Home without an account.
        launch(LoginActivity::class.java).findViewById<View>(R.id.learnThroughPracticeBtn).performClick()
        val home = open(HomeActivity::class.java).get()
        openVisionTestTab(home)
        // The tab's next-step button opens the separate steps activity.
        home.findViewById<View>(R.id.nextStepButton).performClick()
        val steps = open(VTStepsActivity::class.java)
        steps.get().findViewById<View>(R.id.startTestBtn).performClick()
        testFrom(steps.get())
        // The report fragment sits inside the steps activity's nested navHost, which step()
        // reaches.
        until { steps.get().step() is VTStep7ReportFragment }
        assertEquals("4.9", steps.get().findViewById<TextView>(R.id.rightEyeVisionValue).text.toString())
        assertEquals("4.7", steps.get().findViewById<TextView>(R.id.leftEyeVisionValue).text.toString())
        return steps
    }

    /** After the login answers [login]'s request, the chosen profile gets the kept result and its web report. */
    private fun savedForTheChosenProfile(steps: ActivityController<VTStepsActivity>, request: Intent, login: LoginActivity, child: StubServer.Patient) {
        until { login.isFinishing }
        // Forwards the login screen's result to the steps activity under the same request intent.
        shadowOf(steps.get()).receiveResult(request, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        until { steps.get().step() is VTStep3ChooseProfileFragment }
        val profiles = steps.get().findViewById<RecyclerView>(R.id.profileList)
        // Waits until the first profile row has been laid out before clicking it.
        until { profiles.findViewHolderForAdapterPosition(0) != null }
        profiles.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        until { nextScreen() != null }
        val record = server.patient(child.id).records.single()
        assertKeptResult(record)
        val report = shadowOf(app).nextStartedActivity
        assertEquals(VTStepsWebViewActivity::class.java.name, report.component?.className)
        // The web report is opened with the id of the record just stored.
        assertEquals(record.id, report.getLongExtra("id", 0))
        // Once the report is opened, the steps activity finishes itself.
        assertTrue(steps.get().isFinishing)
    }

    @Test
    fun trialResultSavedFromTheReportWithAPasswordLoginIsStoredForTheChosenProfile() {
        val user = server.addUser("13700000004", "password4")
        val child = server.addPatient(user, "小红", "2015-09-01", 2)
        val steps = trialToTheLocalReport()
        // Saving the local report while logged out asks for a login first.
        steps.get().findViewById<View>(R.id.saveFile).performClick()
        val request = shadowOf(app).nextStartedActivity
        val login = open(LoginActivity::class.java, request).get()
        login.findViewById<View>(R.id.loginWithPhone).performClick()
        // Switching to phone-and-password login is given 500 ms to take effect before the fields
        // are filled.
        pass(Duration.ofMillis(500))
        login.findViewById<EditText>(R.id.phone).setText(user.phone)
        login.findViewById<EditText>(R.id.password).setText("password4")
        login.findViewById<View>(R.id.loginBtn).performClick()

        savedForTheChosenProfile(steps, request, login, child)
    }

    @Test
    fun trialResultSavedFromTheBackDialogWithAnSmsLoginIsStoredForTheChosenProfile() {
        val user = server.addUser("13700000005", "password5")
        val child = server.addPatient(user, "小刚", "2014-02-01", 1)
        val steps = trialToTheLocalReport()
        steps.get().onBackPressed()
        // Confirming the back dialog asks for a login to save the result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.vOk).performClick()
        val request = shadowOf(app).nextStartedActivity
        val login = open(LoginActivity::class.java, request).get()
        login.findViewById<EditText>(R.id.phone).setText(user.phone)
        login.findViewById<View>(R.id.sendVerifyCodeBtn).performClick()
        // The stub server keeps the last SMS code sent to each phone; the test waits for it and
        // types it in.
        until { server.lastSmsCode(user.phone) != null }
        login.findViewById<EditText>(R.id.verifyCode).setText(server.lastSmsCode(user.phone))
        login.findViewById<View>(R.id.loginBtn).performClick()

        savedForTheChosenProfile(steps, request, login, child)
    }
}
