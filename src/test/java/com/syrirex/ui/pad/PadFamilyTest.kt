/*
 * Runs the tablet's family mode end to end against the test server: logging in from the launcher,
 * opening the menu, playing the family test, attaching its result to a profile, and browsing
 * profiles to a history chart. The helpers opened, menu and chartFromTheMenu chain the screens by
 * rebuilding each activity from the intent the previous one requested. cards, plotted and sights
 * turn the views into plain values, and every check first polls with waitUntil because the screens
 * load asynchronously. MediaStoreOnTheTablet stands in for the media store so a picked picture can
 * be resolved, cropped and uploaded as an avatar. Records are placed a given number of days back,
 * and the expected labels are built with the chart's own month-day format.
 */
package com.syrirex.ui.pad

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.EditText
import com.syrirex.ui.mobile.fragments.enrollProfile.EnrollProfileViewModel
import com.syrirex.ui.pad.activitys.ClipImageActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.syrirex.R
import com.syrirex.stubserver.StubServer
import com.syrirex.ui.mobile.activities.WelcomeActivity
import com.syrirex.ui.pad.activitys.FileSelectionActivity
import com.syrirex.ui.pad.activitys.FileViewActivity
import com.syrirex.ui.pad.activitys.FileViewSelectionActivity
import com.syrirex.ui.pad.activitys.SelectOperatingActivity
import com.syrirex.ui.pad.activitys.VTGamePadActivity
import com.syrirex.ui.pad.fragments.fileview.ChartViewPadModel
import com.syrirex.ui.pad.fragments.vt.test.VTFamilyGameFragmentArgs
import com.syrirex.ui.pad.fragments.vt.test.VTFirmGameFragmentArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** T6 the family test attached to a profile, T7 browsing the profiles from the family-mode menu to a profile's history chart; and the chart's rules. */
@Config(qualifiers = "xlarge-land")
class PadFamilyTest : TabletTest() {
    @Before
    fun familyTablet() {
        // Both location permissions are granted before any screen starts, so the screens run
        // without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The preference key is used exactly as written, double space included.
        prefs.edit().putInt("family or  mechanism", 1).commit()
    }

    /** Opens the screen the app asked Android for. */
    private fun <T : Activity> opened(screen: Class<T>): ActivityController<T> = Robolectric.buildActivity(screen, requested(screen)).setup()

    /** The family menu, reached from the launcher with the account's stored token. */
    private fun menu(user: StubServer.User): SelectOperatingActivity {
        // Logs in with a stored token, starts the welcome screen the way the launcher would, then
        // opens the menu the welcome screen asked for.
        logInLocally(user)
        launch(WelcomeActivity::class.java, launcher())
        return opened(SelectOperatingActivity::class.java).get()
    }

    /**
     * Only the children the RecyclerView has laid out are listed; a screen without the list yields
     * an empty list instead of failing, so waitUntil can poll before the list exists.
     */
    private fun Activity.cards(): List<View> = findViewById<RecyclerView?>(R.id.simpleProfileCardList)?.run { (0 until childCount).map { getChildAt(it) } } ?: emptyList()

    /**
     * first throws if no card carries the name, so a missing profile fails the test at once.
     */
    private fun Activity.cardOf(name: String) = cards().first { it.findViewById<TextView>(R.id.name).text.toString() == name }

    /** Noon, [days] days ago, in epoch seconds. */
    private fun daysAgo(days: Long) = LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()

    /**
     * Month and day only: the fifth month's third day prints as 05-03, which is how the chart
     * labels its x axis.
     */
    private fun label(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("MM-dd"))

    /** Each point as "date left right", read the way the chart labels its x axis. */
    private fun Activity.plotted(): List<String> {
        // Reads data set 0 as the left eye and set 1 as the right, pairing them by index; zip
        // stops at the shorter set.
        val chart = findViewById<LineChart>(R.id.chartLine)
        // A chart with no data yet gives an empty list, which the tests poll on.
        val sets = chart.data?.dataSets ?: return emptyList()
        return sets[0].values.zip(sets[1].values) { left, right ->
            "${chart.xAxis.valueFormatter!!.getFormattedValue(left.x)} ${left.y} ${right.y}"
        }
    }

    /**
     * The four readouts in a fixed order; the tests expect the first pair to show the span's
     * oldest result and the second pair its latest.
     */
    private fun Activity.sights() = listOf(R.id.fastLeftEyeVisionValue, R.id.fratRightEyeVisionValue, R.id.leftEyeVisionValue, R.id.rightEyeVisionValue).map { text(it) }

    /** From the menu's "look at profiles" to the chart of the child named [name]; the list stays behind it. */
    private fun chartFromTheMenu(user: StubServer.User, name: String, profiles: Int): Pair<ActivityController<FileViewSelectionActivity>, ActivityController<FileViewActivity>> {
        // Waits for the expected number of cards before tapping one, because the cards arrive only
        // after the profiles load.
        menu(user).click(R.id.lookFile)
        val browse = opened(FileViewSelectionActivity::class.java)
        waitUntil { browse.get().cards().size == profiles }
        browse.get().cardOf(name).performClick()
        // The list is paused and stopped by hand, as Android would do when the chart covers it, so
        // the caller can later restart it as if coming back.
        browse.pause().stop()
        return browse to opened(FileViewActivity::class.java)
    }

    @Test
    fun menuBrowsesToAProfilesChartOverAWeekAMonthAndAYearThenBackToTheList() {
        val user = server.addUser("13800001201", "password1")
        val child = server.addPatient(user, "小明", "2018-05-01", 1)
        server.addPatient(user, "小红", "2019-03-02", 2)
        server.addRecord(child.id, daysAgo(500), 4.0f, 4.1f, null, null)
        server.addRecord(child.id, daysAgo(200), 4.5f, 4.6f, null, null)
        server.addRecord(child.id, daysAgo(20), 4.7f, 4.8f, null, null)
        server.addRecord(child.id, daysAgo(2), 4.9f, 5.0f, null, null)

        val (browse, chart) = chartFromTheMenu(user, "小明", 2)
        val screen = chart.get()
        waitUntil { screen.plotted().isNotEmpty() }
        assertEquals(listOf("${label(2)} 4.9 5.0"), screen.plotted())
        // With one result in the week, the oldest and latest pairs are the same.
        assertEquals(listOf("4.9 左眼", "5.0 右眼", "4.9 左眼", "5.0 右眼"), screen.sights())
        // The hovered state marks the selected span, and the week is selected on opening.
        assertTrue(screen.findViewById<View>(R.id.nearlyAWeek).isHovered)

        screen.click(R.id.nearlyOneMonth)
        waitUntil { screen.plotted().size == 2 }
        assertEquals(listOf("${label(20)} 4.7 4.8", "${label(2)} 4.9 5.0"), screen.plotted())
        assertEquals(listOf("4.7 左眼", "4.8 右眼", "4.9 左眼", "5.0 右眼"), screen.sights())

        screen.click(R.id.nearlyAYear)
        waitUntil { screen.plotted().size == 3 }
        assertEquals(listOf("${label(200)} 4.5 4.6", "${label(20)} 4.7 4.8", "${label(2)} 4.9 5.0"), screen.plotted())
        assertEquals(listOf("4.5 左眼", "4.6 右眼", "4.9 左眼", "5.0 右眼"), screen.sights())
        assertTrue(screen.findViewById<View>(R.id.nearlyAYear).isHovered && !screen.findViewById<View>(R.id.nearlyAWeek).isHovered)

        // Back on the list, which reloads the profiles as it comes back.
        chart.pause().stop().destroy()
        browse.restart().resume()
        // Idling the main looper lets the reload's posted work finish before the names are read;
        // comparing as a set ignores card order.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf("小明", "小红"), browse.get().cards().map { it.findViewById<TextView>(R.id.name).text.toString() }.toSet())
    }

    @Test
    fun familyTestResultIsAttachedToAChosenProfileAndSeenOnItsChart() {
        val user = server.addUser("13800001204", "password1")
        val child = server.addPatient(user, "小明", "2018-05-01", 1)
        server.addPatient(user, "小红", "2019-03-02", 2)

        // The family card leads to the game; after the test, the result views show left 4.7 and
        // right 4.8 before the hospital button is tapped.
        menu(user).click(R.id.familyCard)
        val game = opened(VTGamePadActivity::class.java).get()
        playRight48Left47(game)
        waitUntil { game.findViewById<View>(R.id.pad_hospital) != null }
        assertEquals(listOf("4.7", "4.8"), listOf(game.text(R.id.textView33), game.text(R.id.textView34)))
        game.click(R.id.pad_hospital)

        val choice = opened(FileSelectionActivity::class.java).get()
        waitUntil { choice.cards().size == 3 } // both profiles, then the add card
        choice.cardOf("小明").performClick()
        // Choosing a profile finishes the selection screen and opens that profile's chart, where
        // today's result is labelled with label(0).
        val chart = opened(FileViewActivity::class.java).get()
        assertTrue(choice.isFinishing)
        waitUntil { chart.plotted().isNotEmpty() }
        assertEquals(listOf("${label(0)} 4.7 4.8"), chart.plotted())
        assertEquals(listOf("4.7 左眼", "4.8 右眼", "4.7 左眼", "4.8 右眼"), chart.sights())
        // Exactly one record reaches the server for the chosen profile, with the left and right
        // values kept apart.
        assertEquals(listOf(4.7f to 4.8f), server.patient(child.id).records.map { it.leftEye to it.rightEye })
    }

    /** Android's media store, finding the pictures saved on this tablet by path; their content is read through the resolver. */
    class MediaStoreOnTheTablet : ContentProvider() {
        /**
         * The pictures are filled by the test after the provider is set up; a file's id is its
         * position plus one.
         */
        val pictures = mutableListOf<File>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply {
                // Adds one row for each picture whose path equals the first selection argument, so
                // the first picture answers with id 1; missing arguments or no match give an empty
                // cursor.
                pictures.forEachIndexed { index, file -> if (args?.firstOrNull() == file.path) addRow(arrayOf<Any>(index + 1L)) }
            }
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aNewProfileWithACroppedAvatarTakesTheFamilyTestResult() {
        val user = server.addUser("13800001205", "password1")
        val picture = File(app.cacheDir, "picked.png").apply {
            // A 40x20 PNG, so the crop can be checked against its shorter side later.
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Registered under the "media" authority, so a path lookup for this file yields id 1.
        Robolectric.setupContentProvider(MediaStoreOnTheTablet::class.java, "media").pictures += picture
        // Serves the picture's bytes for the content URI with id 1, the id the query above yields.
        shadowOf(app.contentResolver).registerInputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)) { picture.inputStream() }

        menu(user).click(R.id.familyCard)
        val game = opened(VTGamePadActivity::class.java).get()
        playRight48Left47(game)
        waitUntil { game.findViewById<View>(R.id.pad_hospital) != null }
        game.click(R.id.pad_hospital)
        val choice = opened(FileSelectionActivity::class.java).get()
        waitUntil { choice.cards().isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        // No profile yet: the add card alone.
        assertEquals(listOf(View.VISIBLE), choice.cards().map { it.findViewById<View>(R.id.addLayout).visibility })
        // single fails if anything besides the add card is present.
        choice.cards().single().findViewById<View>(R.id.addLayout).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = choice.supportFragmentManager.findFragmentById(R.id.navHost)!!
        val form = fragment.requireView()
        form.findViewById<EditText>(R.id.nameValue).setText("小刚")
        form.findViewById<View>(R.id.birthdayValue).performClick()
        // The birthday dialog is confirmed by finding, anywhere in its window, the TextView whose
        // text is "确定".
        ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<TextView>().first { it.text == "确定" }.performClick()
        form.findViewById<View>(R.id.sexValue).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogSubmit).performClick()
        // The tap is repeated until the address dialog offers its submit button, since the regions
        // arrive asynchronously.
        waitUntil {
            form.findViewById<View>(R.id.locationValue).performClick()
            ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.submitAddress) != null
        }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.submitAddress).performClick()

        form.findViewById<View>(R.id.imageView15).performClick()
        // Tapping the avatar starts a picker; the test answers that started intent with the
        // picture's file URI as the user's choice.
        shadowOf(choice).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = opened(ClipImageActivity::class.java).get()
        crop.click(R.id.clipConfirm)
        assertTrue(crop.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        // The crop screen's result is handed back to the selection screen by hand with
        // receiveResult, using the crop screen's own intent, code and data.
        shadowOf(choice).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        val profile = ViewModelProvider(fragment).get(EnrollProfileViewModel::class.java)
        // Any error the view model posts is rethrown, so a failed step fails the test instead of
        // timing out; otherwise waits for a non-empty avatar path.
        waitUntil { profile.error.value?.let { throw it }; !profile.editedAvatar.value.isNullOrEmpty() }
        ShadowToast.reset() // the "still loading" hints while the regions came
        form.findViewById<View>(R.id.confirmCreation).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast().toString())

        waitUntil { choice.cards().size == 2 } // the new profile, then the add card
        val child = server.patientsOf(user).single()
        assertEquals("小刚", child.name)
        // The picked 40x20 picture stays as it was; its centred square, cropped to a new file, went up as the avatar.
        val picked = BitmapFactory.decodeFile(picture.path)
        assertEquals(40 to 20, picked.width to picked.height)
        // The only .jpg in the cache is the crop; its square side is at most 20, the picked
        // picture's shorter side.
        val cropped = BitmapFactory.decodeFile(app.cacheDir.listFiles()!!.single { it.name.endsWith(".jpg") }.path)
        assertTrue(cropped.width in 1..20 && cropped.width == cropped.height)
        // Stripping the server's base URL leaves the key server.upload looks up, and a non-null
        // result means the crop was uploaded.
        assertTrue(server.upload(child.avatar.removePrefix(server.url())) != null)
        choice.cardOf("小刚").performClick()
        val chart = opened(FileViewActivity::class.java).get()
        waitUntil { chart.plotted().isNotEmpty() }
        assertEquals(listOf("${label(0)} 4.7 4.8"), chart.plotted())
    }

    @Test
    fun resultAndProfileChoiceMadeAgainByTheSystemKeepTheTestedValues() {
        val user = server.addUser("13800001208", "password1")
        val child = server.addPatient(user, "小明", "2018-05-01", 1)
        menu(user).click(R.id.familyCard)
        val game = opened(VTGamePadActivity::class.java)
        playRight48Left47(game.get())
        waitUntil { game.get().findViewById<View>(R.id.pad_hospital) != null }
        game.recreate()
        game.get().click(R.id.pad_hospital)
        val choice = opened(FileSelectionActivity::class.java)
        choice.recreate()
        // Two cards: the one profile, then the add card.
        waitUntil { choice.get().cards().size == 2 }
        choice.get().cardOf("小明").performClick()
        waitUntil { server.patient(child.id).records.isNotEmpty() }
        assertEquals(listOf(4.7f to 4.8f), server.patient(child.id).records.map { it.leftEye to it.rightEye })
    }

    @Test
    fun profileTappedAfterBackFromTheCreateScreenIsOpenedOnce() {
        val user = server.addUser("13800001209", "password1")
        server.addPatient(user, "小明", "2018-05-01", 1)
        menu(user)
        val choice = Robolectric.buildActivity(FileSelectionActivity::class.java, Intent(app, FileSelectionActivity::class.java)
            .putExtra("left_vision", 4.7f).putExtra("right_vision", 4.8f)).setup().get()
        waitUntil { choice.cards().size == 2 }
        choice.cards().last().findViewById<View>(R.id.addLayout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        choice.onBackPressed()
        waitUntil { choice.cards().size == 2 }
        choice.cardOf("小明").performClick()
        waitUntil { choice.isFinishing }
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every started intent and counts those aimed at FileViewActivity; a doubled
        // handling of the tap would make the count 2.
        assertEquals(1, generateSequence { shadowOf(app).nextStartedActivity }.count { it.component?.className == FileViewActivity::class.java.name })
    }

    @Test
    fun gameArgumentsWithoutNumbersCompareHashAndPrint() {
        val family = VTFamilyGameFragmentArgs.fromBundle(Bundle())
        assertEquals(family, VTFamilyGameFragmentArgs.fromBundle(Bundle()))
        assertEquals(family.hashCode(), VTFamilyGameFragmentArgs.Builder().build().hashCode())
        assertTrue(family.toString().startsWith("VTFamilyGameFragmentArgs{profileId=null, age=null"))
        val firm = VTFirmGameFragmentArgs.fromBundle(Bundle())
        assertEquals(firm, VTFirmGameFragmentArgs.fromBundle(Bundle()))
        assertEquals(firm.hashCode(), VTFirmGameFragmentArgs.Builder().build().hashCode())
        assertTrue(firm.toString().startsWith("VTFirmGameFragmentArgs{profileId=null, age=null"))
    }

    @Test
    fun fromSevenProfilesTheGridShowsSixAndNoAddCard() {
        val user = server.addUser("13800001206", "password1")
        (1..8).forEach { server.addPatient(user, "孩子$it", "2018-05-01", 1) }
        logIn(user)

        val choice = launch(FileSelectionActivity::class.java, Intent(app, FileSelectionActivity::class.java).putExtra("left_vision", 4.7f).putExtra("right_vision", 4.8f))
        waitUntil { choice.cards().size == 7 } // the first six, then the last in the add card's place
        shadowOf(Looper.getMainLooper()).idle()
        val shown = choice.cards().filter { it.visibility == View.VISIBLE }
        assertEquals(6, shown.size)
        assertTrue(shown.all { it.findViewById<View>(R.id.contentLayout).visibility == View.VISIBLE })
        assertEquals(6, shown.map { it.findViewById<TextView>(R.id.name).text.toString() }.toSet().size)
    }

    @Test
    fun eachSpanStartsOnItsDayAWeekAMonthOrAYearAgo() {
        val user = server.addUser("13800001202", "password1")
        val child = server.addPatient(user, "小明", "2018-05-01", 1)
        val today = LocalDate.now()
        // monthAgo and yearAgo count the days back to the same day of the month one and twelve
        // months ago, so they range from 28 to 31 and are 365 or 366.
        val monthAgo = today.toEpochDay() - today.minusMonths(1).toEpochDay()
        val yearAgo = today.toEpochDay() - today.minusMonths(12).toEpochDay()
        // Each span boundary gets a record on its start day and one a day earlier, plus days 8 and
        // 7 for the week.
        listOf(yearAgo + 1, yearAgo, monthAgo + 1, monthAgo, 8L, 7L).forEach { server.addRecord(child.id, daysAgo(it), 4.5f, 4.6f, null, null) }

        val screen = chartFromTheMenu(user, "小明", 1).second.get()
        waitUntil { screen.plotted().isNotEmpty() }
        // The week keeps day 7 and drops day 8, so its start is exactly seven days back,
        // inclusive.
        assertEquals(listOf(label(7)), screen.plotted().map { it.substringBefore(' ') })
        screen.click(R.id.nearlyOneMonth)
        waitUntil { screen.plotted().size > 1 }
        // The month keeps monthAgo and drops monthAgo + 1.
        assertEquals(listOf(label(monthAgo), label(8), label(7)), screen.plotted().map { it.substringBefore(' ') })
        screen.click(R.id.nearlyAYear)
        waitUntil { screen.plotted().size > 3 }
        // The year keeps yearAgo and drops yearAgo + 1, while still showing everything the month
        // showed.
        assertEquals(listOf(label(yearAgo), label(monthAgo + 1), label(monthAgo), label(8), label(7)), screen.plotted().map { it.substringBefore(' ') })
    }

    @Test
    fun profileWithNoResultsYetShowsNoSightsAndNoLines() {
        val user = server.addUser("13800001203", "password1")
        server.addPatient(user, "小明", "2018-05-01", 1)

        val screen = chartFromTheMenu(user, "小明", 1).second.get()
        screen.click(R.id.nearlyAYear)
        // The test waits on the fragment's view model's loading flag, because a profile without
        // results never plots a point to poll on.
        val chart = ViewModelProvider(screen.supportFragmentManager.findFragmentById(R.id.navHost)!!).get(ChartViewPadModel::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil { chart.loading.value == false }
        assertNull(chart.error.value)
        // With no results, every readout shows "--" and the chart has no data sets.
        assertEquals(listOf("--", "--", "--", "--"), screen.sights())
        assertEquals(emptyList<String>(), screen.plotted())
    }
}
