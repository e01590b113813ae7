/*
 * Covers the user tab on Home and the QR share screen it opens. openUserTab registers and logs in
 * a new user, launches Home, switches the bottom navigation to the user tab and keeps the tab
 * fragment for the toolbar and row lookups. One test clears the cache and follows the tab's menu
 * to the customer-service chat and to settings. The other shares the QR card, where the WeChat
 * test double records the requests the app sends and the assertions inspect them.
 */
package com.syrirex.ui.mobile.fragments.user

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.meiqia.meiqiasdk.util.MQChatActivity
import com.syrirex.AppTest
import com.syrirex.R
import com.syrirex.WeChat
import com.syrirex.common.storageString
import com.syrirex.ui.mobile.activities.HomeActivity
import com.syrirex.ui.mobile.activities.PersonShareQRActivity
import com.syrirex.ui.mobile.activities.SettingsActivity
import com.syrirex.ui.view.AEyeItemView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** P16 and P18: the user tab (cache, customer-service chat, settings, share QR) and sharing the app's QR card to WeChat. */
class UserTabTest : AppTest() {
    companion object {
        /**
         * Class-wide, so each test gets a distinct phone number.
         */
        private var users = 0
    }

    private lateinit var tab: UserInfoFragment

    private fun openUserTab() {
        logIn(server.addUser("1350000%04d".format(++users), "password1"))
        val home = launch(HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.vBottomNav).selectedItemId = R.id.userInfoFragment
        // Lets the tab switch commit before the fragment is looked up.
        pass(Duration.ZERO)
        tab = home.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.primaryNavigationFragment as UserInfoFragment
    }

    private fun clickMenu(id: Int) = tab.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

    @Test
    fun cacheIsClearedAndTheChatScreenSaysItCannotBeReached() {
        // 64 KiB in the cache dir gives the cache row a non-zero size to show.
        File(app.cacheDir, "picture.png").writeBytes(ByteArray(64 * 1024))
        openUserTab()
        val cache = tab.requireView().findViewById<AEyeItemView>(R.id.cacheItem)
        // The size is computed after the tab appears, so the row starts empty.
        waitUntil { cache.value.isNotEmpty() }
        assertNotEquals(0L.storageString(), cache.value)
        cache.performClick()
        waitUntil { cache.value == 0L.storageString() }
        // listFiles may return null, which isNullOrEmpty also accepts.
        assertTrue(app.cacheDir.listFiles().isNullOrEmpty())

        clickMenu(R.id.menuMeiQia)
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(MQChatActivity::class.java.name, chat.component!!.className)
        val screen = launch(MQChatActivity::class.java, chat)
        // The chat screen's only content is a text view with this message.
        assertEquals(MQChatActivity.UNREACHABLE, (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString())

        clickMenu(R.id.menuSettings)
        assertEquals(SettingsActivity::class.java.name, nextScreen())
    }

    @Test
    fun shareCardIsHandedToWeChat() {
        val weChat = WeChat(app)
        openUserTab()
        tab.requireView().findViewById<View>(R.id.qr).performClick()
        // Opens the share screen with the intent the QR click started.
        val share = launch(PersonShareQRActivity::class.java, shadowOf(app).nextStartedActivity)

        // The share card shows the logged-in user's phone in its name field.
        assertEquals(authenticator.getLoginUser().phone, share.findViewById<TextView>(R.id.userName).text.toString())
        share.findViewById<View>(R.id.shareWeChatFriend).performClick()
        share.findViewById<View>(R.id.shareWeChatStatus).performClick()

        // Destructuring takes the first two recorded requests, one for each share button, in click
        // order.
        val (friend, status) = weChat.requests.map { it as SendMessageToWX.Req }
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene)
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, status.scene)
        // The card goes as raw image bytes; both shares must carry the same non-empty image, and
        // the friend share a thumbnail too.
        val card = (friend.message.mediaObject as WXImageObject).imageData
        assertTrue(card.isNotEmpty() && friend.message.thumbData.isNotEmpty())
        assertTrue(card.contentEquals((status.message.mediaObject as WXImageObject).imageData))
    }
}
