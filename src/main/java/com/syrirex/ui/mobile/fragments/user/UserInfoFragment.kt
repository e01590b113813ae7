/*
 * Shows the signed-in user's tab: name and avatar, cache size, and entries for about, help video,
 * settings, QR sharing and an in-app support chat. UserInfoViewModel supplies the user, the cache
 * size and errors through observed LiveData, while the fragment forwards clicks, logs them through
 * amp(), and asks for a network refresh on every start and whenever it is shown again. The chat
 * callback exists only once a user has arrived, and the toolbar icon switches between a badged and
 * a plain message icon as local broadcasts come in and the chat is opened. A one-time hint popup
 * points at the chat entry.
 */
package com.syrirex.ui.mobile.fragments.user

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.widget.PopupWindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController

import com.syrirex.R
import com.syrirex.authenticator.LoginUser
import com.syrirex.common.amp
import com.syrirex.common.dp
import com.syrirex.common.handleException
import com.syrirex.common.safeObserver
import com.syrirex.common.storageString
import com.syrirex.ui.mobile.activities.HelpVideoPlayActivity
import com.syrirex.ui.mobile.activities.PersonShareQRActivity
import com.syrirex.ui.mobile.activities.SettingsActivity
import com.syrirex.ui.view.AEyeItemView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meiqia.meiqiasdk.util.MQIntentBuilder

import de.hdodenhof.circleimageview.CircleImageView

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

import kotlin.math.roundToInt

class UserInfoFragment : Fragment() {
    private val viewModel: UserInfoViewModel by viewModel()
    /**
     * Preferences under the "config" qualifier; only the chat-hint flag is read and written here.
     */
    private val sp: SharedPreferences by inject(named("config"))
    /**
     * Set by the userInfo observer and null until a user has been delivered, so the chat menu item
     * does nothing before that.
     */
    internal var onMeiQiaClick: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LiveData delivers only while the fragment is at least started, which comes after
        // onViewCreated, so the view this writes into exists by then.
        viewModel.cacheSize.observe(this, Observer { cacheSize ->
            view!!.findViewById<AEyeItemView>(R.id.cacheItem).value = cacheSize.storageString()
        })
        // Starts the size calculation once per fragment creation; the result reaches cacheItem
        // through the observer above.
        viewModel.calcCacheSize()
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AEyeItemView>(R.id.aboutItem).setOnClickListener {
            amp().logEvent("click about app")
            // Navigates only while the fragment is still attached to a fragment manager.
            if (fragmentManager != null)
                findNavController().navigate(R.id.action_userInfoFragment_to_aboutFragment)
        }

        view.findViewById<AEyeItemView>(R.id.cacheItem).setOnClickListener {
            amp().logEvent("click cache")
            viewModel.clearCache()
        }

        view.findViewById<AEyeItemView>(R.id.helpVideoPlayItem).setOnClickListener {
            amp().logEvent("click help video")
            startActivity(Intent(context, HelpVideoPlayActivity::class.java))
        }

        view.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.home_tab_user)

        view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { menu ->
            when (menu.itemId) {
                R.id.menuMeiQia -> {
                    onMeiQiaClick?.let {
                        amp().logEvent("click message to open online service")
                        it.invoke()
                    }
                }
                R.id.menuSettings -> {
                    amp().logEvent("click settings")
                    startActivity(Intent(context, SettingsActivity::class.java))
                }
                else -> {
                }
            }

            // Returns true for every item, unknown ids included, so the toolbar treats all menu
            // clicks as consumed.
            true
        }

        view.findViewById<ImageView>(R.id.qr).setOnClickListener {
            amp().logEvent("click share qr code")
            startActivity(Intent(context, PersonShareQRActivity::class.java))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.userInfo.observe(this, Observer { loginUser ->
            loginUser?.let {
                showLoginUser(it)

                // Rebuilt on each user emission, so the chat always carries the latest user's id,
                // name, avatar and phone; opening it first resets the icon to the plain one,
                // clearing any badge.
                onMeiQiaClick = {
                    view!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menuMeiQia).setIcon(R.drawable.ic_message)
                    startActivity(
                        MQIntentBuilder(context)
                            .setCustomizedId(loginUser.id.toString())
                            .setClientInfo(
                                hashMapOf(
                                    "name" to loginUser.name,
                                    "avatar" to loginUser.avatar,
                                    "tel" to loginUser.phone
                                )
                            )
                            .build()
                    )
                }
            }
        })

        // Errors are handed to handleException only while the fragment has a context.
        viewModel.error.observe(this, safeObserver { e ->
            context?.handleException(e)
        })
    }

    override fun onStart() {
        super.onStart()
        // Reloads user data from the network on every start; onHiddenChanged does the same when
        // the tab is shown again.
        refresh()

        // Registered here and removed in onStop, so badge updates arrive only while the fragment
        // is started.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(mqMessageBroadcastReceiver, IntentFilter().apply {
            addAction("new_msg_received_action")
        })
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(mqMessageBroadcastReceiver)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs only on hide and show transitions, so the hint is not shown when the fragment is
        // first added.
        if (!hidden) {
            refresh()
            // The flag defaults to true and is set to false right after the popup is shown, so the
            // hint appears at most once for as long as the preference is kept.
            if (sp.getBoolean("show_meiqia_entrance", true)) {
                val view = TextView(context).apply {
                    text = "客服在这里哦"
                }.also{
                    it.setPadding(20, 20, 20, 20)
                    it.gravity = Gravity.CENTER
                    it.background = ContextCompat.getDrawable(context!!, R.drawable.ac)
                }

                val popupWindow = PopupWindow(view).apply {
                    isOutsideTouchable = true
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                // Anchored below the toolbar and shifted 60 dp toward the start; touches outside
                // it dismiss it.
                PopupWindowCompat.showAsDropDown(popupWindow, this.view!!.findViewById<Toolbar>(R.id.toolbar), -context!!.dp(60f).roundToInt(), 0,
                    Gravity.START)

                sp.edit {
                    putBoolean("show_meiqia_entrance", false)
                }
            }
        }
    }

    private fun refresh() {
        viewModel.refreshUserTabDataFromNetwork()
    }

    // Switches the service menu icon to the badged one when a new chat message arrives
    private val mqMessageBroadcastReceiver = object : BroadcastReceiver() {
        // Ignores the intent's content: any broadcast with the registered action badges the icon
        // until the chat callback resets it.
        override fun onReceive(context: Context?, intent: Intent?) {
            view!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menuMeiQia).setIcon(R.drawable.ic_baged_message)
        }
    }

    /**
     * Needs the view to exist; Glide is bound to the avatar view and shows the placeholder until
     * the avatar loads.
     */
    internal fun showLoginUser(loginUser: LoginUser) {
        view!!.findViewById<TextView>(R.id.userName).text = loginUser.name
        Glide.with(view!!.findViewById<CircleImageView>(R.id.mineAvatar))
            .load(loginUser.avatar)
            .apply(RequestOptions().placeholder(R.drawable.ic_avatar_mother))
            .into(view!!.findViewById<CircleImageView>(R.id.mineAvatar))
    }
}
