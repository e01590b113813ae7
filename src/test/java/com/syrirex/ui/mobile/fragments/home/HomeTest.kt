/*
 * Robolectric tests of a logged-in user's home screen and the screens it opens, each seeded
 * through the stub server with users, children, vision records, articles, exercises and app
 * versions. `child` writes one record a day ending a chosen number of days ago. `waitFor` advances
 * the main-thread clock in 10 ms steps while polling, so async loads, animations and players make
 * progress. `openHome` launches the activity and blocks until the selected child's scores arrive.
 * `choose` picks a child from the profile popup. Private fields of `SwipeRefreshLayout` and
 * `AeyeTrendView` are read by reflection, so these tests depend on those internals.
 */
package com.syrirex.ui.mobile.fragments.home

import android.Manifest
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.syrirex.AppTest
import com.syrirex.R
import com.syrirex.common.AeyeTrendBean
import com.syrirex.repo.ProfileRepo
import com.syrirex.stubserver.StubServer
import com.syrirex.ui.mobile.activities.AeyeTrainingActivity
import com.syrirex.ui.mobile.activities.HelpVideoPlayActivity
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.mobile.activities.VisionHelpActivity
import com.syrirex.ui.mobile.activities.WebViewActivity
import com.syrirex.ui.mobile.activities.kraningVideo.KrainingVideoPlayActivity
import com.syrirex.ui.view.AeyeTrendView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** P8: the home tab of a logged-in phone user, the pages it opens, and the rules they rest on. */
class HomeTest : AppTest() {
    private lateinit var home: HomeActivity
    /**
     * Whole days since the epoch, at 86,400,000 ms per day; the same day numbers are used for
     * record times and for exercise days.
     */
    private val today = System.currentTimeMillis() / 86_400_000L

    /** A child of [user] with a vision record (left, right) a day, the last one [daysAgo] days ago. */
    private fun child(user: StubServer.User, name: String, daysAgo: Long, vararg visions: Pair<Float, Float>): StubServer.Patient {
        val child = server.addPatient(user, name, "2015-03-01", 1)
        // Times are in seconds: a day number times 86,400, plus one hour. With daysAgo = 1 and
        // three visions, i = 0, 1, 2 give days today-3, today-2 and today-1, so the last record is
        // daysAgo days back.
        visions.forEachIndexed { i, (left, right) ->
            server.addRecord(child.id, (today - daysAgo - visions.size + 1 + i) * 86_400 + 3_600, left, right, "100度", "50度")
        }
        return child
    }

    /** Waits while the main thread's clock moves on, so frames run and the player's clock goes on. */
    private fun waitFor(done: () -> Boolean) = waitUntil { pass(Duration.ofMillis(10)); done() }

    private fun user(phone: String) = server.addUser(phone, "password1").also { logInLocally(it) }

    /** Opens Home and waits for the chosen child's scores. */
    private fun openHome() {
        home = launch(HomeActivity::class.java)
        // The left-eye label holds its "unknown" placeholder until the chosen child's record has
        // loaded.
        waitFor { text(R.id.leftAeyeVistion) != "左眼：未知" }
    }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    /**
     * Reads the trend chart's plotted values in order, oldest first.
     */
    private fun trend() = home.findViewById<AeyeTrendView>(R.id.scoreTrend).data.map { it.vision }

    /** Picks a child in the profile switcher: the newest child is first. */
    private fun choose(row: Int) {
        // Gives the profile list time to load before the switcher is opened; the popup's rows are
        // its content view's children.
        pass(Duration.ofMillis(100))
        home.findViewById<View>(R.id.include2).performClick()
        val rows = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        rows.getChildAt(row).performClick()
    }

    @Test
    fun homeShowsTheChosenChildThenAnother() {
        val user = user("13700000001")
        child(user, "小明", 1, 4.6f to 4.7f, 4.7f to 4.8f, 4.8f to 4.9f)
        child(user, "小红", 2, 5.0f to 5.1f, 4.9f to 5.0f)

        openHome()
        waitFor { trend() == listOf(5.0f, 4.9f) }
        assertEquals("小红", text(R.id.appCompatTextView))
        assertEquals("左眼：4.9（100度）", text(R.id.leftAeyeVistion))
        assertEquals("右眼：5.0（50度）", text(R.id.rightAeyeVistion))

        choose(1)
        waitFor { text(R.id.leftAeyeVistion) == "左眼：4.8（100度）" }
        assertEquals("小明", text(R.id.appCompatTextView))
        waitFor { trend() == listOf(4.6f, 4.7f, 4.8f) }
        // A second later the trend must still be 小明's, not overwritten by a late load for the
        // previous child.
        pass(Duration.ofSeconds(1))
        assertEquals(listOf(4.6f, 4.7f, 4.8f), trend())
    }

    private fun articles() = home.findViewById<RecyclerView>(R.id.vArticleList)

    /** A pull on the list ends in its SwipeRefreshLayout's listener (the pull's animation needs drawing, which this host doesn't do). */
    private fun pullToRefresh() {
        // `mListener` is a private field of SwipeRefreshLayout, read by reflection so the refresh
        // can be triggered without the gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(home.findViewById<SwipeRefreshLayout>(R.id.vRefreshArticles)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun articlesArePagedAndRefreshed() {
        // Only 23 articles (13 to 35) are added, yet the wait expects 35 items, so this relies on
        // articles the stub server already holds and on the list loading past its first page.
        for (i in 13..35) server.addArticle("护眼文章 $i", "副标题 $i", "http://127.0.0.1/articles/$i", "http://127.0.0.1/articles/$i.png", "")
        user("13700000002")
        home = launch(HomeActivity::class.java)
        waitFor { articles().adapter!!.itemCount == 35 }

        server.clearArticles()
        for (i in 1..3) server.addArticle("新文章 $i", "新副标题 $i", "http://127.0.0.1/new/$i", "http://127.0.0.1/new/$i.png", "")
        // After a refresh the list must hold just the three new articles, not the old ones plus
        // three.
        pullToRefresh()
        waitFor { articles().adapter!!.itemCount == 3 }
    }

    @Test
    fun articleOpensItsPage() {
        user("13700000003")
        home = launch(HomeActivity::class.java)
        waitFor { articles().findViewHolderForAdapterPosition(0) != null }

        articles().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The click only records an intent; the test launches the started WebViewActivity from it.
        // It then checks that the page loaded the first article's `link_url`.
        val page = launch(WebViewActivity::class.java, shadowOf(app).nextStartedActivity)
        val first = (articles().adapter as ArticleAdapter).currentList!![0]!!
        assertEquals(first.link_url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun scanPageShowsAStudentCodeAndCancelGoesBack() {
        child(user("13700000009"), "小明", 1, 4.8f to 4.9f)
        openHome()
        // The permission is granted before the scan icon is tapped, so the reader opens without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        home.findViewById<View>(R.id.imageView).performClick()
        pass(Duration.ofMillis(100))
        home.findViewById<ZXingView>(R.id.vQRCodeReader).decodeText("S20150301")
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("扫描结果", dialog.findViewById<TextView>(R.id.vPatientName).text.toString())
        assertEquals("S20150301", dialog.findViewById<TextView>(R.id.vMessage).text.toString())

        // Cancelling the result dialog must close the reader view and bring back the home content.
        dialog.findViewById<View>(R.id.vCancel).performClick()
        pass(Duration.ofMillis(100))
        assertEquals(null, home.findViewById<View>(R.id.vQRCodeReader))
        assertTrue(home.findViewById<View>(R.id.homeHelp).isShown)
    }

    @Test
    fun afterTheScanPageAndBackAnUpdateIsOfferedOnce() {
        // The stub server offers version 99.0.0 with a downloadable file, so the app has an update
        // to offer.
        server.setLatestVersion("android", "99.0.0", 0, server.addFile("/downloads/app-99.apk", "apk".toByteArray()), "新版本")
        child(user("13700000010"), "小明", 1, 4.8f to 4.9f)
        // Built through a controller, not `launch`, so the test can later pause and resume the
        // same activity.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = controller.get()
        waitFor { text(R.id.leftAeyeVistion) != "左眼：未知" }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        home.findViewById<View>(R.id.imageView).performClick()
        pass(Duration.ofMillis(100))
        home.findViewById<ZXingView>(R.id.vQRCodeReader).decodeText("S20150301")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.vCancel).performClick()
        pass(Duration.ofSeconds(1))

        // The dialogs shown so far are counted, so one more after pause/resume means a new update
        // prompt.
        val prompts = ShadowDialog.getShownDialogs().size
        controller.pause().resume()
        try {
            waitFor { ShadowDialog.getShownDialogs().size > prompts }
        } finally {
            // The update offer is withdrawn even if the wait fails, so whatever runs after does
            // not get it too.
            server.setLatestVersion("android", "0.0.1", 0, null, "")
        }
        pass(Duration.ofSeconds(1))
        // After another second there must still be exactly one new prompt.
        assertEquals(prompts + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun scanPageScansAgainWhenTheUserComesBack() {
        child(user("13700000012"), "小明", 1, 4.8f to 4.9f)
        val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = screen.get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        home.findViewById<View>(R.id.imageView).performClick()
        pass(Duration.ofMillis(100))

        // Going through stop and start, as when the user leaves and comes back, must leave the
        // reader able to decode again.
        screen.pause().stop().start().resume()
        home.findViewById<ZXingView>(R.id.vQRCodeReader).decodeText("S20150302")
        // The safe calls turn a missing dialog into the text "null" and a failed assertion rather
        // than a crash.
        assertEquals("S20150302", ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.vMessage)?.text.toString())
    }

    /** The video players' playback threads still running. */
    private fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }

    @Test
    fun videoScreensLetGoOfTheirPlayersWhenClosed() {
        user("13700000011")
        // Threads left by earlier tests are counted first, so only the two screens opened here are
        // judged.
        val before = playbackThreads()
        for (screen in listOf(HelpVideoPlayActivity::class.java, KrainingVideoPlayActivity::class.java)) {
            Robolectric.buildActivity(screen).setup().pause().stop().destroy()
        }
        waitFor { playbackThreads() <= before }
    }

    @Test
    fun trainingIsMarkedDoneWhenTheVideoEnds() {
        val child = child(user("13700000004"), "小明", 1, 4.8f to 4.9f)
        openHome()

        home.findViewById<View>(R.id.goTraining).performClick()
        // Each click only records an intent; the test launches each next screen from it, first
        // training and then the video player.
        val training = launch(AeyeTrainingActivity::class.java, shadowOf(app).nextStartedActivity)
        training.findViewById<View>(R.id.goTraining).performClick()
        val video = launch(KrainingVideoPlayActivity::class.java, shadowOf(app).nextStartedActivity)

        // The end panel appears when the video finishes. By then the server must record today, and
        // only today, as an exercise day.
        waitFor { video.findViewById<View>(R.id.endPanel).visibility == View.VISIBLE }
        assertEquals(listOf(today), server.patient(child.id).exerciseDays)
    }

    @Test
    fun helpPageShowsTheScores() {
        val child = child(user("13700000005"), "小明", 1, 5.0f to 4.9f)
        server.addExercise(child.id, today)
        // The test seeds left 5.0, right 4.9 and today's exercise. The expected 95 is the sum of
        // the left 30, the right 25 and the 40 shown beside them.
        openHome()

        home.findViewById<View>(R.id.homeHelp).performClick()
        val help = launch(VisionHelpActivity::class.java, shadowOf(app).nextStartedActivity)
        fun shown(id: Int) = help.findViewById<TextView>(id).text.toString()
        assertEquals("95分", shown(R.id.totalScore))
        assertEquals("5.0", shown(R.id.textView46))
        assertEquals("左眼30分", shown(R.id.textView48))
        assertEquals("4.9", shown(R.id.textView45))
        assertEquals("右眼25分", shown(R.id.textView49))
        assertEquals("40", shown(R.id.textView50))
        assertEquals("今日已训练", shown(R.id.todayTrainingStatus))
    }

    @Test
    fun reminderAppearsFromTheSeventhUncheckedDay() {
        val user = user("13700000006")
        // The newest child, last checked six days ago, opens first and shows no reminder.
        // Switching to the one checked seven days ago must show it.
        child(user, "七天", 7, 4.8f to 4.8f)
        child(user, "六天", 6, 4.8f to 4.8f)
        openHome()
        assertEquals(View.GONE, home.findViewById<View>(R.id.remindCns).visibility)

        choose(1)
        waitFor { home.findViewById<View>(R.id.remindCns).visibility == View.VISIBLE }
        assertEquals("你有7天没有检查视力啦", text(R.id.toast))
    }

    /**
     * `compoundDrawables` is ordered left, top, right, bottom, so index 2 is the arrow drawn after
     * the label's text.
     */
    private fun arrow(id: Int) = shadowOf(home.findViewById<TextView>(id).compoundDrawables[2]).createdFromResId

    @Test
    fun arrowsShowWhetherEachEyeGotBetter() {
        val user = user("13700000007")
        child(user, "不变", 1, 4.8f to 4.9f, 4.8f to 4.9f)
        // The screen opens on this newer child. Left goes 4.7 to 4.9 (up) and right goes 5.0 to
        // 4.8 (down). The other child's equal records show the flat icon on both eyes.
        child(user, "有升有降", 1, 4.7f to 5.0f, 4.9f to 4.8f)
        openHome()
        assertEquals(R.drawable.ic_icon_up, arrow(R.id.leftAeyeVistion))
        assertEquals(R.drawable.ic_icon_down, arrow(R.id.rightAeyeVistion))

        choose(1)
        waitFor { text(R.id.leftAeyeVistion) == "左眼：4.8（100度）" }
        assertEquals(R.drawable.ic_t_black_24dp, arrow(R.id.leftAeyeVistion))
        assertEquals(R.drawable.ic_t_black_24dp, arrow(R.id.rightAeyeVistion))
    }

    @Test
    fun eyeToggleShowsOneEyesTrendAndKeepsItForTheNextChild() {
        val user = user("13700000008")
        child(user, "小明", 1, 4.6f to 5.0f, 4.7f to 5.1f)
        child(user, "小红", 1, 4.8f to 4.5f, 4.9f to 4.6f)
        openHome()
        // Opens on 小红, whose left-eye trend is 4.8, 4.9. The right toggle switches to 4.5, 4.6,
        // and that choice carries over to 小明 (5.0, 5.1) until left is picked again.
        waitFor { trend() == listOf(4.8f, 4.9f) }

        home.findViewById<View>(R.id.rightEye).performClick()
        assertEquals(listOf(4.5f, 4.6f), trend())
        choose(1)
        waitFor { trend() == listOf(5.0f, 5.1f) }
        home.findViewById<View>(R.id.leftEye).performClick()
        assertEquals(listOf(4.6f, 4.7f), trend())
    }

    @Test
    fun trendHistoryLoadsPastTheServersFirstPage() {
        // Twenty-five records on 25 consecutive days, more than the server returns in its first
        // page.
        val child = child(user("13700000013"), "小明", 1, *Array(25) { 4.8f to 4.8f })
        val history = runBlocking { GlobalContext.get().koin.get<ProfileRepo>().getVTHistoryForFiveProfile(child.id) }
        // The LiveData only loads while observed, so an empty observer keeps it active.
        history.observeForever { }
        // Asking for the last loaded item with `loadAround` makes the paged list fetch the next
        // page; the wait ends when all 25 are loaded.
        waitUntil { history.value?.apply { if (isNotEmpty()) loadAround(size - 1) }?.size == 25 }
    }

    @Test
    fun trendDotsFollowTheViewsSizeAndEachNewList() {
        val view = AeyeTrendView(app)
        view.data = arrayListOf(AeyeTrendBean("01/01", 4.8f), AeyeTrendBean("01/02", 4.9f))
        // A 1000-pixel-wide layout puts the outer dots at x 150 and 850, with the rest evenly
        // spaced between. So three points give 150, 500, 850.
        view.layout(0, 0, 1000, 1000)
        @Suppress("UNCHECKED_CAST")
        fun dotsX() = (AeyeTrendView::class.java.getDeclaredField("scorePoints").apply { isAccessible = true }.get(view) as List<Point>).map { it.x }
        assertEquals(listOf(150, 850), dotsX())
        view.data = arrayListOf(AeyeTrendBean("01/01", 4.8f), AeyeTrendBean("01/02", 4.9f), AeyeTrendBean("01/03", 5.0f))
        // Setting new data must recompute the dots without another `layout` call.
        assertEquals(listOf(150, 500, 850), dotsX())
    }
}
