/*
 * Drives the profiles tab, the profile form, the test history and the latest-report screens end to
 * end against the shared stub server, one fresh user per test. A test builds server data first
 * (schools, patients, records, report versions), then opens screens through the app's own
 * navigation, and checks both what is shown and what the server stored. The helpers split that
 * path into steps. profilesTab forces the lazy user to exist, and so to be logged in, before Home
 * starts. follow and requested take the intent the app tried to start and launch the matching
 * activity with it. pick, pickRegion, pickBirthday and openSchools fill single form rows through
 * the app's own dialogs. settle drives each asynchronous step.
 */
package com.syrirex.ui.mobile.fragments.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.aigestudio.wheelpicker.WheelPicker
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syrirex.AppTest
import com.syrirex.R
import com.syrirex.stubserver.StubServer
import com.syrirex.ui.mobile.activities.CheckLatestProfileReportActivity
import com.syrirex.ui.mobile.activities.CheckLatestProfileReportViewModel
import com.syrirex.ui.mobile.activities.ChooseProfileCardActivity
import com.syrirex.ui.mobile.activities.EnrollProfileActivity
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.mobile.activities.SampleReportActivity
import com.syrirex.ui.mobile.activities.SimpleProfileCardListActivity
import com.syrirex.ui.mobile.activities.VTHistoryActivity
import com.syrirex.ui.mobile.fragments.bindDevice.BindDeviceFragment
import com.syrirex.ui.mobile.fragments.enrollProfile.EnrollProfileFragment
import com.syrirex.ui.mobile.fragments.report.report.V0ProfileDetailsFragment
import com.syrirex.ui.mobile.fragments.report.report.V1ProfileDetailsFragment
import com.syrirex.ui.mobile.fragments.reportCards.predictionCard.V0PredictionCardFragment
import com.syrirex.ui.view.AEyeItemView
import com.syrirex.ui.view.AEyeTabView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration
import java.time.LocalDate

/** P10-P13: the profiles tab, the profile form, the history and the reports, and the rules they rest on. */
class ProfilesTest : AppTest() {
    companion object {
        /**
         * Counts users across the whole class. JUnit makes a new instance for each test, so a
         * per-instance counter would restart at 0 and give every test the same phone number.
         */
        private var users = 0
    }

    /** A new user for each test (the server lives as long as the class), logged in on first use. */
    private val user by lazy { server.addUser("1370000%04d".format(++users), "password1").also { logInLocally(it) } }

    /** Runs the main thread, frames included, until [done] holds. */
    private fun settle(done: () -> Boolean) = waitUntil { pass(Duration.ofMillis(20)); done() }

    /**
     * Returns the fragment currently placed in [container], or null when nothing has been
     * committed there yet.
     */
    private fun FragmentActivity.shown(container: Int) = supportFragmentManager.findFragmentById(container)

    /** The logged-in user's home screen on its profiles tab. */
    private fun profilesTab(): Pair<HomeActivity, ProfileFragment> {
        // Reading the lazy property creates and logs in the user before Home starts, so Home opens
        // already signed in.
        user
        val home = launch(HomeActivity::class.java)
        // Selecting the bottom-navigation item switches the nav host to the profiles destination,
        // as a tap would.
        home.findViewById<BottomNavigationView>(R.id.vBottomNav).selectedItemId = R.id.profileFragment
        lateinit var tab: ProfileFragment
        // The tab sits one level down, as the primary navigation fragment of the nav host's child
        // manager. The cast yields null until that fragment is in place, so polling goes on until
        // it exists and has a view, and only then is it captured.
        settle { (home.shown(R.id.navHost)!!.childFragmentManager.primaryNavigationFragment as? ProfileFragment)?.also { tab = it }?.view != null }
        return home to tab
    }

    /**
     * Searches only the rows the RecyclerView has laid out as children, so a profile scrolled out
     * of view is not found.
     */
    private fun Fragment.profileRow(name: String): View? = requireView().findViewById<RecyclerView>(R.id.vProfileList).row(name)

    /**
     * Matches the row's name TextView text exactly; rows without a name view are skipped.
     */
    private fun RecyclerView.row(name: String): View? =
        (0 until childCount).map { getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.name)?.text == name }

    /** Starts the screen the app asked for, as Android would. */
    private fun <T : Activity> follow(activity: Class<T>): T {
        // nextStartedActivity removes the intent from the shadow's queue, so each started screen
        // can be followed only once.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(activity.name, intent.component!!.className)
        // Launches with the app's own intent, so its extras reach the new activity.
        return launch(activity, intent)
    }

    private fun form(activity: FragmentActivity) = activity.shown(R.id.navHost) as EnrollProfileFragment

    private fun Activity.item(id: Int) = findViewById<AEyeItemView>(id)

    /**
     * The name row's second child is taken to be its text field. The assertion fails if that child
     * cannot take typed text.
     */
    private fun Activity.typeName(name: String) = (item(R.id.nameItem).getChildAt(1) as EditText).run {
        assertTrue(onCheckIsTextEditor())
        setText(name)
    }

    /** Turns a wheel down by [rows], as taps on its lower half do. */
    private fun WheelPicker.turn(rows: Int) = repeat(rows) {
        // Sends only an ACTION_UP event at the wheel's bottom edge (y = height) for each row.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, height.toFloat(), 0))
    }

    /** Opens a row's single-wheel picker, turns it by [rows] and confirms. */
    private fun Activity.pick(id: Int, rows: Int) {
        item(id).performClick()
        // The bottom sheet opened by the click is the latest dialog; its wheel and submit button
        // are looked up inside it.
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<WheelPicker>(R.id.wheelPicker).turn(rows)
        sheet.findViewById<View>(R.id.dialogSubmit).performClick()
    }

    private fun Activity.pickRegion(provinceRows: Int, cityRows: Int) {
        // The click is repeated on every poll until a dialog with a province wheel is showing, so
        // this works whether the regions are ready at once or arrive later.
        settle { item(R.id.addressItem).performClick(); ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.provincePicker) != null }
        val sheet = ShadowDialog.getLatestDialog()
        // The province wheel is turned before the city wheel.
        sheet.findViewById<WheelPicker>(R.id.provincePicker).turn(provinceRows)
        sheet.findViewById<WheelPicker>(R.id.cityPicker).turn(cityRows)
        sheet.findViewById<View>(R.id.submitAddress).performClick()
    }

    private fun Activity.pickBirthday(date: LocalDate) {
        item(R.id.birthdayItem).performClick()
        // The date dialog's wheels are collected from its decor view in tree order. They are read
        // as year, month and day, with a 1-based month, unlike DatePickerDialog below.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val wheels = root.all().filterIsInstance<NumberPicker>()
        wheels[0].value = date.year
        wheels[1].value = date.monthValue
        wheels[2].value = date.dayOfMonth
        // The confirm button is found by its label text rather than an id.
        root.all().filterIsInstance<TextView>().first { it.text == "确定" }.performClick()
    }

    /** Opens the school picker once the region's schools have come, and checks they are [schools] and "其他". */
    private fun Activity.openSchools(vararg schools: String) = settle {
        // The click is repeated until the school wheel holds exactly [schools] followed by the
        // "其他" entry, so a list still loading or with extra schools keeps the poll going.
        item(R.id.schoolItem).performClick()
        ShadowDialog.getLatestDialog()?.findViewById<WheelPicker>(R.id.wheelPicker)?.data == schools.toList() + "其他"
    }

    private fun save(activity: Activity) {
        // Clicks the save action through the activity's options menu, as a toolbar tap would.
        shadowOf(activity).clickMenuItem(R.id.menuSave)
    }

    /**
     * Null when no toast has been shown in this test.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun newProfileWithEveryRowAndAnAvatarIsCreatedAndListed() {
        // Two regions each get one school. Only the Shenzhen one may be offered once Guangdong and
        // Shenzhen are picked.
        server.addSchool("广东省", "深圳市", "深圳实验学校")
        server.addSchool("广东省", "广州市", "广州实验学校")
        val (home, tab) = profilesTab()
        // The toolbar reads "示例" while the user has no profiles. The final assertion expects
        // "视力档案" once one exists.
        settle { tab.requireView().findViewById<Toolbar>(R.id.toolbar).title == "示例" }
        tab.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuNewProfile, 0)
        // The request is peeked, which leaves it queued for follow to consume. Keeping it lets the
        // result be returned to Home at the end.
        val request = shadowOf(home).peekNextStartedActivityForResult()
        val enroll = follow(EnrollProfileActivity::class.java)

        enroll.typeName("小明")
        enroll.pick(R.id.sexItem, 1)
        // Day 1 exists in every month, so the picked date is always valid.
        val birthday = LocalDate.now().minusYears(8).withDayOfMonth(1)
        enroll.pickBirthday(birthday)
        enroll.pickRegion(2, 1)
        enroll.openSchools("深圳实验学校")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogSubmit).performClick()
        enroll.item(R.id.latestVTDateItem).performClick()
        // DatePicker months are zero-based, hence the - 1 both when checking that the dialog opens
        // on the current month and when setting the test date.
        val tested = LocalDate.now().minusMonths(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            assertEquals(LocalDate.now().monthValue - 1, datePicker.month)
            updateDate(tested.year, tested.monthValue - 1, tested.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        enroll.pick(R.id.rightEyeVisionItem, 8)
        enroll.pick(R.id.rightEyeAstigmatismItem, 1)
        enroll.pick(R.id.leftEyeVisionItem, 6)
        enroll.pick(R.id.leftEyeAstigmatismItem, 2)
        enroll.findViewById<View>(R.id.more).performClick()
        // The row counts are tied to the stored values asserted below: fifty height rows expect
        // 130, and five weight rows expect 35.
        enroll.pick(R.id.heightItem, 50)
        enroll.pick(R.id.weightItem, 5)
        enroll.pick(R.id.fatherItem, 1)
        enroll.pick(R.id.motherItem, 2)
        // A real 20×20 PNG is written to the cache dir, so the avatar upload has decodable bytes
        // to send.
        val image = File(app.cacheDir, "avatar.png").apply {
            outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        enroll.findViewById<View>(R.id.profileAvatar).performClick()
        // Answers the form's image-picker request as a gallery would, with a file URI for the PNG.
        shadowOf(enroll).receiveResult(shadowOf(enroll).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Waits until the form's view model holds the edited avatar, which the avatar assertions
        // below need.
        settle { !form(enroll).viewModel.editedAvatar.value.isNullOrEmpty() }
        save(enroll)

        settle { enroll.isFinishing }
        assertEquals("创建成功", toast())
        val child = server.patientsOf(user).single()
        assertEquals(listOf("小明", birthday.toString(), 2, "广东省-深圳市", "深圳实验学校", 130f, 35f, 1, 2),
            listOf(child.name, child.birthday, child.sex, child.address, child.school, child.height, child.weight, child.fatherVision, child.momVision))
        // checkTime is expected without zero padding: month 3, day 5 reads "-3-5", not "-03-05".
        assertEquals("${tested.year}-${tested.monthValue}-${tested.dayOfMonth}", child.checkTime)
        assertEquals(listOf(4.8f, 2.5f, 4.6f, 4f), listOf(child.rightEye, child.rightAstigmatism, child.leftEye, child.leftAstigmatism))
        assertTrue(child.avatar.startsWith(server.url()))
        // The avatar URL, fetched over HTTP, must return the same bytes the server stored for that
        // upload path.
        assertTrue(URL(child.avatar).readBytes().contentEquals(server.upload(child.avatar.removePrefix(server.url()))))

        // Returning RESULT_OK to Home's request is what the tab waits on before the new row
        // appears.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null)
        settle { tab.profileRow("小明") != null }
        assertEquals("视力档案", tab.requireView().findViewById<Toolbar>(R.id.toolbar).title)
    }

    /**
     * Reads the lazy user, so calling this logs the user in as a side effect. The fields set on
     * the returned patient are the ones the edit test later checks are kept.
     */
    private fun child(name: String) = server.addPatient(user, name, "2016-05-01", 1).apply {
        address = "浙江省-宁波市"
        school = "宁波实验学校"
        weight = 30f
        momVision = 2
    }

    @Test
    fun editedProfileKeepsTypedRowsOverRestartsAndSavesTheChange() {
        server.addSchool("浙江省", "宁波市", "宁波实验学校")
        val child = child("小红")
        val (_, tab) = profilesTab()
        settle { tab.profileRow("小红") != null }
        tab.profileRow("小红")!!.performClick()
        // Built through a controller so the test can drive the form's lifecycle by hand.
        val controller = Robolectric.buildActivity(EnrollProfileActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val edit = controller.get()
        // The form is filled asynchronously; the name row shows the stored name once loading is
        // done.
        settle { edit.item(R.id.nameItem).value == "小红" }
        // Waits until the stored region's school list has arrived, then closes the picker
        // unchanged.
        edit.openSchools("宁波实验学校")
        ShadowDialog.getLatestDialog().dismiss()

        edit.typeName("小红红")
        // Takes the form through a full stop and restart, as leaving and coming back would.
        controller.pause().stop().start().resume()
        val reloaded = System.currentTimeMillis() + 1_000
        // Lets one second of wall-clock time pass so any reload the restart triggers has run
        // before the typed name is checked.
        settle { System.currentTimeMillis() > reloaded }
        assertEquals("小红红", edit.item(R.id.nameItem).value)
        edit.findViewById<View>(R.id.more).performClick()
        // The patient starts at weight 30, and ten rows are expected to give 40.
        edit.pick(R.id.weightItem, 10)
        save(edit)

        settle { edit.isFinishing }
        assertEquals("更新成功", toast())
        // The unchanged fields (region, school, mother's vision, birthday) must survive the update
        // alongside the edited ones.
        assertEquals(listOf("小红红", 40f, "浙江省-宁波市", "宁波实验学校", 2, "2016-05-01"),
            listOf(child.name, child.weight, child.address, child.school, child.momVision, child.birthday))
    }

    @Test
    fun historyListsEveryTestPastTheFirstPage() {
        val child = child("小刚")
        // A fixed base timestamp in seconds. Each record is one day (86 400 s) after the previous
        // one.
        val day = 1_700_000_000L
        // Right-eye values cycle 4.5 to 4.9: it % 5 is an Int before dividing by 10f, so record 7
        // gives 7 % 5 = 2, 0.2, 4.7.
        repeat(25) { server.addRecord(child.id, day + it * 86_400L, 4.5f + it % 5 / 10f, 4.8f, null, null) }
        val (_, tab) = profilesTab()
        settle { tab.profileRow("小刚") != null }
        tab.profileRow("小刚")!!.findViewById<View>(R.id.vtHistoryRecords).performClick()
        val history = follow(VTHistoryActivity::class.java)

        val list = history.findViewById<RecyclerView>(R.id.historyList)
        // Passes only once all 25 records are in the adapter.
        settle { list.adapter!!.itemCount == 25 }
    }

    /** Opens the child's latest report from the list of persisted profiles, for a user bound to glasses or not. */
    private fun openReport(child: StubServer.Patient, bound: Boolean = true): ActivityController<CheckLatestProfileReportActivity> {
        // Adds a record timestamped now in epoch seconds, so the child has a latest test to report
        // on.
        server.addRecord(child.id, System.currentTimeMillis() / 1000, 4.6f, 4.7f, null, null)
        // Sets the glasses binding on the logged-in user before any screen reads it.
        authenticator.getLoginUser().isBindWithGlass = bound
        val (_, tab) = profilesTab()
        settle { tab.profileRow(child.name) != null }
        // Opening the profiles tab first and waiting for the row makes the child's profile known
        // before the card list is launched.
        val cards = launch(SimpleProfileCardListActivity::class.java).findViewById<RecyclerView>(R.id.simpleProfileCardList)
        settle { cards.row(child.name) != null }
        cards.row(child.name)!!.performClick()
        // Builds the report screen from the intent the card click asked for; the controller lets
        // callers drive its lifecycle.
        return Robolectric.buildActivity(CheckLatestProfileReportActivity::class.java, requested(CheckLatestProfileReportActivity::class.java)).setup()
    }

    @Test
    fun reportVersion0ShowsTheNativeSummary() {
        val child = child("小军")
        server.setReportVersion(child.id, "0")
        val report = openReport(child).get()

        // Waits for both the version-0 fragment and its filled summary, since the fragment appears
        // before its data.
        settle { report.shown(R.id.content) is V0ProfileDetailsFragment && report.findViewById<TextView>(R.id.summaryAge).text == "4" }
        // The third month column is expected to show the current month.
        assertEquals(report.getString(R.string.month_string, LocalDate.now().monthValue), report.findViewById<TextView>(R.id.vtMonth3).text.toString())
    }

    @Test
    fun reportVersion0DrawsThePredictionOfTheEyeItsTabShows() {
        val child = child("小林")
        server.setReportVersion(child.id, "0")
        val report = openReport(child)
        fun prediction() = report.get().findViewById<TextView>(R.id.youngerPredictRichResult)?.text.toString()

        settle { prediction().startsWith("当前屈光度数约为：-0.75D") }
        // Index 1 switches the prediction to the other eye, and its diopter is checked at once,
        // without waiting.
        report.get().findViewById<AEyeTabView>(R.id.youngerTabs).selectedIndex = 1
        assertTrue(prediction().startsWith("当前屈光度数约为：-1.00D"))
        server.addRecord(child.id, System.currentTimeMillis() / 1000 + 60, 4.2f, 4.7f, null, null)
        report.pause().stop().start() // back, but still under another window until the new report arrives
        // The prediction card is nested in the report fragment's child manager; its model is read
        // directly while the activity stays unresumed.
        val card = report.get().shown(R.id.content)!!.childFragmentManager.findFragmentById(R.id.predictionCard) as V0PredictionCardFragment
        // The new 4.2 record must produce a -2.00 diopter prediction before the screen is resumed
        // and its text checked.
        settle { card.prediction?.lDiopter == -2.0f }
        report.resume()
        assertTrue(prediction().startsWith("当前屈光度数约为：-2.00D"))
    }

    @Test
    fun bindingStartedFromTheReportStaysOverARotation() {
        val report = openReport(child("小北"), bound = false)
        settle { report.get().shown(R.id.content) is V1ProfileDetailsFragment }
        // click is an AppTest helper acting on a view by id; with bound = false the next step
        // leads to binding.
        report.get().click(R.id.nextStepButton)
        settle { report.get().shown(R.id.content) is BindDeviceFragment }

        report.recreate()
        // Gives the recreated activity 100 ms to restore its fragments before checking that
        // binding is still shown.
        pass(Duration.ofMillis(100))
        assertTrue(report.get().shown(R.id.content) is BindDeviceFragment)
        assertEquals(View.GONE, report.get().findViewById<View>(R.id.layoutBtn).visibility)
    }

    @Test
    fun reportVersion1ShowsThePredictionAndProposalCards() {
        val report = openReport(child("小兰")).get()

        settle {
            report.shown(R.id.content) is V1ProfileDetailsFragment &&
                report.findViewById<TextView>(R.id.conclusion)?.text?.toString() == "初步评估：有近视风险"
        }
        assertEquals("户外活动", report.findViewById<AEyeItemView>(R.id.vProposalSelector).value)
        assertEquals(listOf("-0.75D", "-2.50D"), listOf(R.id.vCurrentDiopterValue, R.id.vDiopterOf17YearsOldIfYouNotTakeProposal)
            .map { report.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun reportOfAnUnknownVersionIsNotShown() {
        val child = child("小东")
        server.setReportVersion(child.id, "9")
        val report = openReport(child).get()

        // Scoped to the activity, so this is the same view model the screen uses.
        val model = ViewModelProvider(report).get(CheckLatestProfileReportViewModel::class.java)
        settle { model.error.value != null }
        assertTrue(model.error.value!!.message!!.endsWith("Not Supported api version: 9"))
        // No report fragment is placed for an unsupported version.
        assertEquals(null, report.shown(R.id.content))
    }

    @Test
    fun noProfilesShowsTheTwoSampleReports() {
        val (_, tab) = profilesTab()
        settle { tab.requireView().findViewById<Toolbar>(R.id.toolbar).title == "示例" }
        tab.requireView().findViewById<View>(R.id.vSample2).performClick()

        val sample = follow(SampleReportActivity::class.java)
        // The default of 0 makes the check fail if the extra is missing, not only if it is wrong.
        assertEquals(2, sample.intent.getIntExtra(SampleReportActivity.IN_SAMPLE, 0))
        assertEquals("报告示例", sample.supportActionBar!!.title)
    }

    @Test
    fun profileCardsListTheServersProfiles() {
        // child() reads the lazy user, which logs in, so the card screen below opens signed in
        // without visiting the tab.
        child("小一")
        child("小二")

        val cards = launch(ChooseProfileCardActivity::class.java).findViewById<RecyclerView>(R.id.profileCardList)
        settle { cards.row("小一") != null && cards.row("小二") != null }
    }

    @Test
    fun formRefusesAProfileWithoutNameBirthdayRegionOrSex() {
        user
        val enroll = launch(EnrollProfileActivity::class.java)
        // The check order is name, birthday, region, then sex; each save is refused with the first
        // missing field's toast.
        assertEquals("", enroll.item(R.id.nameItem).value)
        save(enroll)
        settle { toast() == "姓名不能为空" }

        enroll.typeName("小明")
        save(enroll)
        settle { toast() == "出生日期不能为空" }
        // A dialog is open after the birthday refusal and is closed before the birthday is picked.
        ShadowDialog.getLatestDialog().dismiss()

        enroll.pickBirthday(LocalDate.now().minusYears(6))
        save(enroll)
        settle { toast() == "地区不能为空" }

        enroll.pickRegion(0, 0)
        save(enroll)
        settle { toast() == "请选择性别" }
        // None of the refused saves reached the server.
        assertEquals(emptyList<StubServer.Patient>(), server.patientsOf(user))
    }

    @Test
    fun avatarThatCannotBeReadEndsTheUploadWithAnError() {
        user
        val enroll = launch(EnrollProfileActivity::class.java)
        enroll.findViewById<View>(R.id.profileAvatar).performClick()
        // The file is never written, so the picked URI points at nothing and the upload must end
        // in the view model's error.
        shadowOf(enroll).receiveResult(shadowOf(enroll).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "missing.png"))))
        settle { form(enroll).viewModel.error.value != null }
    }
}
