/*
 * Covers the settings screen for a freshly registered, logged-in user. Each test starts on
 * SettingsActivity from openSettings. Edits are made through its rows, and every change is sent
 * with the toolbar save action. Results are checked in three places: the stub server's copy of the
 * user, the authenticator's local user, and what a relaunched screen shows. Navigation within
 * settings (about, organisation code) happens in the navHost, and shown() reports which fragment
 * is on it. pass(Duration.ZERO) lets a click's navigation commit before the next step.
 */
package com.syrirex.ui.mobile.fragments.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.core.view.children
import com.syrirex.AppTest
import com.syrirex.RenamingAccountManager
import com.syrirex.R
import com.syrirex.WeChat
import com.syrirex.di.avatarUrl
import com.syrirex.stubserver.StubServer
import com.syrirex.ui.mobile.activities.LoginActivity
import com.syrirex.ui.mobile.activities.SettingsActivity
import com.syrirex.ui.mobile.fragments.settings.about.AboutFragment
import com.syrirex.ui.mobile.fragments.settings.home.SettingsHomeFragment
import com.syrirex.ui.mobile.fragments.settings.home.SettingsHomeViewModel
import com.syrirex.ui.mobile.fragments.user.code.CodeFragment
import com.syrirex.ui.view.AEyeItemView
import com.syrirex.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.io.File
import java.time.Duration

/** P17: settings save the name, the avatar and the organisation, bind WeChat and log out; an unknown organisation code is refused. */
@Config(shadows = [RenamingAccountManager::class])
class SettingsTest : AppTest() {
    companion object {
        /**
         * Class-wide, so each test instance registers a distinct phone number.
         */
        private var users = 0
    }

    private lateinit var user: StubServer.User
    private lateinit var screen: SettingsActivity

    @Before
    fun openSettings() {
        user = server.addUser("1340000%04d".format(++users), "password1")
        logIn(user)
        // Launched after logIn, so the screen loads the new user's data.
        screen = launch(SettingsActivity::class.java)
    }

    private fun shown() = screen.supportFragmentManager.findFragmentById(R.id.navHost)

    private fun row(id: Int) = screen.findViewById<AEyeItemView>(id)

    private fun save() {
        shadowOf(screen).clickMenuItem(R.id.menuSave)
    }

    @Test
    fun nameAvatarAndOrganisationAreSavedAndShown() {
        // The name row holds exactly one text field; single() fails if there are none or several.
        row(R.id.nameItem).children.filterIsInstance<EditText>().single().setText("小易妈妈")
        val picture = "a picture from the gallery".toByteArray()
        val picked = Uri.fromFile(File(app.filesDir, "picked.png").apply { writeBytes(picture) })
        screen.findViewById<View>(R.id.userAvatar).performClick()
        // Answers the avatar click's picker request with a file URI, as a gallery would.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The avatar is uploaded as soon as it is picked, before save. The view model's
        // editedAvatar holds the resulting URL.
        val shownAvatar = (shown() as SettingsHomeFragment).getViewModel<SettingsHomeViewModel>().editedAvatar
        waitUntil { shownAvatar.value != null }
        val avatar = shownAvatar.value!!
        // Stripping the avatar base URL leaves the upload key, whose stored bytes must equal the
        // picked file's bytes.
        assertArrayEquals(picture, server.upload(avatar.removePrefix(avatarUrl(""))))
        save()
        waitUntil { ShadowToast.getTextOfLatestToast() == "更新成功" }
        assertEquals("小易妈妈", server.user(user.phone).name)
        assertEquals(avatar, server.user(user.phone).avatar)

        server.addOrganization("ORG009", "第九小学")
        row(R.id.registrationCodeItem).performClick()
        // Lets the navigation to the code screen commit before its text field is looked up.
        pass(Duration.ZERO)
        screen.findViewById<EditText>(R.id.registrationCode).setText("ORG009")
        save()
        // A valid code returns to the settings home.
        waitUntil { shown() is SettingsHomeFragment }
        assertEquals("ORG009", server.user(user.phone).organizationCode)

        // A new launch shows what was stored: the organisation is shown by its name, not its code.
        screen = launch(SettingsActivity::class.java)
        assertEquals("小易妈妈", row(R.id.nameItem).value)
        assertEquals("第九小学", row(R.id.registrationCodeItem).value)
        assertEquals(avatar, authenticator.getLoginUser().avatar)
    }

    @Test
    fun weChatIsBoundThenLogoutReturnsToLogin() {
        // Made before the click so it can record the requests the app sends.
        val weChat = WeChat(app)
        server.addWeChatCode("code4", "openid4", "union4", "小易", "", 1)
        row(R.id.wechatItem).performClick()
        // The bind request is recognised by its state value.
        assertEquals("aeye_bind", (weChat.requests.single() as SendAuth.Req).state)
        // The callback activity receives the intent WeChat would send after authorising with
        // code4.
        val callback = launch(WXEntryActivity::class.java, weChat.authorises("code4"))
        waitUntil { callback.isFinishing }
        // The WeChat union id must now map to this same server user.
        assertEquals(server.user(user.phone), server.weChatUser("union4"))
        assertTrue(authenticator.getLoginUser().isBindWithWeChat)

        row(R.id.aboutItem).performClick()
        pass(Duration.ZERO)
        (shown() as AboutFragment).requireView().findViewById<View>(R.id.signOutBtn).performClick()
        // Sign-out starts another screen asynchronously, so this polls until one has been started.
        waitUntil { nextScreen() != null }
        assertEquals(LoginActivity::class.java.name, nextScreen())
        assertFalse(authenticator.isLogin())
    }

    @Test
    fun afterAboutAndBackASaveIsToldOnce() {
        save()
        waitUntil { ShadowToast.getTextOfLatestToast() == "更新成功" }
        row(R.id.aboutItem).performClick()
        pass(Duration.ZERO)
        // Back from the about screen to the settings home.
        screen.onBackPressed()
        pass(Duration.ZERO)
        val toasts = ShadowToast.shownToastCount()
        save()
        waitUntil { ShadowToast.shownToastCount() > toasts }
        pass(Duration.ofMillis(100))
        // After an extra 100 ms, exactly one more toast must have appeared, so a second toast for
        // the same save would fail the test.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun organisationCodeScreenIsMadeAgainWhenTheSystemRecreatesIt() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        screen = controller.get()
        row(R.id.registrationCodeItem).performClick()
        pass(Duration.ZERO)
        // recreate returns the controller for the new activity instance; screen must point at it
        // before shown() is read.
        screen = controller.recreate().get()
        assertTrue(shown() is CodeFragment)
    }

    @Test
    fun unknownOrganisationCodeIsRefused() {
        row(R.id.registrationCodeItem).performClick()
        pass(Duration.ZERO)
        screen.findViewById<EditText>(R.id.registrationCode).setText("NOSUCH")
        save()
        waitUntil { ShadowToast.getTextOfLatestToast() == "机构邀请码无效" }
        assertTrue(shown() is CodeFragment)
        // A refused code leaves the user on the code screen and stores nothing.
        assertEquals(null, server.user(user.phone).organizationCode)
    }
}
