/*
 * Shows the logged-in user's settings screen: profile, cache size and glass and WeChat binding
 * state. Taps open sub-screens, an image picker or a WeChat auth request. onViewCreated wires the
 * fixed click handlers. onActivityCreated sets up the action bar, subscribes to
 * SettingsHomeViewModel's LiveData and starts the cache-size calculation. Name edits and picked
 * images go to the view model, whose edited flags refresh the options menu. The save item then
 * builds a ReqUpdateUserInfo from the name field and either the newly uploaded avatar key or the
 * stored avatar.
 */
package com.syrirex.ui.mobile.fragments.settings.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.authenticator.LoginUser
import com.syrirex.common.amp
import com.syrirex.common.safeObserver
import com.syrirex.common.storageString
import com.syrirex.common.toast
import com.syrirex.di.avatarUrl
import com.syrirex.ui.mobile.activities.HelpVideoPlayActivity
import com.syrirex.ui.mobile.fragments.bindDevice.BindDeviceFragment
import com.syrirex.ui.mobile.fragments.login.resetPassword.ResetPasswordFragment
import com.syrirex.ui.mobile.fragments.settings.about.AboutFragment
import com.syrirex.ui.mobile.fragments.user.code.CodeFragment
import com.syrirex.ui.view.AEyeItemView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.qiniu.android.storage.UploadManager
import com.lorretec.api.api.ReqUpdateUserInfo
import com.lorretec.api.model.ApiSex
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import de.hdodenhof.circleimageview.CircleImageView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class SettingsHomeFragment : Fragment() {

    private val uploadManager by inject<UploadManager>()
    private val authenticator by inject<Authenticator>()
    private val wxApi by inject<IWXAPI>()
    private val viewModel by viewModel<SettingsHomeViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls, so
        // the save item would never show.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_home, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.settings_save, menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AEyeItemView>(R.id.aboutItem).setOnClickListener {
            amp().logEvent("click about app")
            // Sub-screens replace the navHost container and go on the back stack, so back and the
            // up arrow return here.
            fragmentManager?.beginTransaction()?.replace(R.id.navHost, AboutFragment())?.addToBackStack(null)?.commit()
        }

        view.findViewById<AEyeItemView>(R.id.helpVideoPlayItem).setOnClickListener {
            amp().logEvent("click help video")
            startActivity(Intent(context, HelpVideoPlayActivity::class.java))
        }

        view.findViewById<AEyeItemView>(R.id.resetPasswordItem).setOnClickListener {
            amp().logEvent("click reset password")
            fragmentManager?.beginTransaction()?.replace(R.id.navHost, ResetPasswordFragment())?.addToBackStack(null)?.commit()
        }

        view.findViewById<AEyeItemView>(R.id.registrationCodeItem).setOnClickListener {
            amp().logEvent("click update corporate invitation code")
            // The invitation code is read from the authenticator at tap time, not from the user
            // info shown on screen.
            fragmentManager?.beginTransaction()?.replace(R.id.navHost, CodeFragment(authenticator.getLoginUser().organizationInvitationCode))?.addToBackStack(null)?.commit()
        }

        view.findViewById<CircleImageView>(R.id.userAvatar).setOnClickListener {
            amp().logEvent("click avatar")
            // An implicit ACTION_GET_CONTENT intent limited to image MIME types, wrapped in a
            // chooser so the user picks the source app.
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Request code 1 is handled in onActivityResult
            startActivityForResult(Intent.createChooser(intent, "Pick An Image..."), 1)
        }

        view.findViewById<AEyeItemView>(R.id.nameItem).setOnValueChangedListener { _, newValue ->
            Timber.d("name changed: ${requireView().findViewById<AEyeItemView>(R.id.nameItem).getValue()}, $newValue")
            // Stores the new name in the view model, whose isNameEdited flag feeds
            // editedStateObserver and so refreshes the menu.
            viewModel.editUserName(newValue)
        }

        view.findViewById<AEyeItemView>(R.id.cacheItem).setOnClickListener {
            amp().logEvent("click cache")
            viewModel.clearCache()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AppCompatActivity)?.let { activity ->
            activity.supportActionBar?.let { actionBar ->
                actionBar.title = activity.getString(R.string.fragment_title_settings)
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
        }

        // Both edited flags share one observer, which only invalidates the options menu so it is
        // rebuilt.
        viewModel.isNameEdited.observe(viewLifecycleOwner, editedStateObserver)

        viewModel.isAvatarEdited.observe(viewLifecycleOwner, editedStateObserver)

        viewModel.userInfo.observe(viewLifecycleOwner, safeObserver { showUserInfo(it) })

        viewModel.cacheSize.observe(viewLifecycleOwner, safeObserver { showCacheSize(it) })

        viewModel.updateUserResult.observe(viewLifecycleOwner, safeObserver {
            context?.let { it.toast("更新成功") }
        })

        viewModel.editedAvatar.observe(viewLifecycleOwner, safeObserver {
            Timber.d("edited avatar: $it")
            showAvatar(it)
        })

        // Runs after the observers are registered, so the computed size reaches showCacheSize.
        viewModel.calcCacheSize()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with request code 1 and a non-null Uri is handled, so cancelled
        // picks are ignored; this check also keeps the !! below from throwing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            viewModel.uploadAvatar(data.data!!)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Save and up are consumed here, and any other item is passed to the superclass for its
        // result.
        var result = true
        when (item.itemId) {
            R.id.menuSave -> {
                updateUserProfile()
            }

            android.R.id.home -> {
                // The up arrow enabled in onActivityCreated acts like back, popping the entry this
                // screen was pushed with.
                activity?.onBackPressed()
            }

            else -> result = super.onOptionsItemSelected(item)
        }

        return result
    }

    /**
     * Any non-null value, true or false, invalidates the menu; null values are skipped.
     */
    private val editedStateObserver = object : Observer<Boolean> {
        override fun onChanged(it: Boolean?) {
            it?.let { activity?.invalidateOptionsMenu() }
        }
    }

    private fun showCacheSize(cacheSize: Long) {
        // The byte count goes through storageString before it is shown on the cache row.
        requireView().findViewById<AEyeItemView>(R.id.cacheItem).setValue(cacheSize.storageString())
    }

    private fun showAvatar(avatar: String?) {
        // Glide ties the load to this fragment's lifecycle, and the placeholder shows while
        // loading or when the avatar is null.
        Glide.with(this)
            .load(avatar)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.ic_avatar_mother)
            )
            .into(requireView().findViewById<CircleImageView>(R.id.userAvatar))
    }

    private fun showUserInfo(userInfo: LoginUser) {
        requireView().findViewById<AEyeItemView>(R.id.nameItem).setValue(userInfo.name)
        // When the user has no organization, the fixed fallback text is shown in its place.
        requireView().findViewById<AEyeItemView>(R.id.registrationCodeItem).setValue(
            userInfo.organizationName ?: "未绑定"
        )
        showAvatar(userInfo.avatar)

        // The phone row is display-only, so its right indicator is hidden, and a null phone shows
        // as an empty value.
        requireView().findViewById<AEyeItemView>(R.id.phoneItem).setShowRightIndicator(false)
        requireView().findViewById<AEyeItemView>(R.id.phoneItem).setValue(userInfo.phone ?: "")

        // The bind-glass click handler is attached only while the user is not bound; a bound user
        // sees a plain label.
        if (!userInfo.isBindWithGlass) {
            requireView().findViewById<AEyeItemView>(R.id.bindDeviceItem).setShowRightIndicator(true)
            requireView().findViewById<AEyeItemView>(R.id.bindDeviceItem).setValue(getString(R.string.text_bind_glass))
            requireView().findViewById<AEyeItemView>(R.id.bindDeviceItem).setOnClickListener {
                amp().logEvent("click bind glass")
                fragmentManager?.beginTransaction()?.replace(R.id.navHost, BindDeviceFragment())?.addToBackStack(null)?.commit()
            }
        } else {
            requireView().findViewById<AEyeItemView>(R.id.bindDeviceItem).setShowRightIndicator(false)
            requireView().findViewById<AEyeItemView>(R.id.bindDeviceItem).setValue(getString(R.string.text_already_bind))
        }

        if (!userInfo.isBindWithWeChat) {
            requireView().findViewById<AEyeItemView>(R.id.wechatItem).setShowRightIndicator(true)
            requireView().findViewById<AEyeItemView>(R.id.wechatItem).setValue(getString(R.string.text_bind_wechat))
            requireView().findViewById<AEyeItemView>(R.id.wechatItem).setOnClickListener {
                amp().logEvent("click bind wechat")
                // Asks WeChat for user-info authorization. WeChat sends the state value back in
                // its auth response, so the response handler can tell a bind request apart from
                // other auth requests.
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "aeye_bind"
                wxApi.sendReq(req)
            }
        } else {
            requireView().findViewById<AEyeItemView>(R.id.wechatItem).setShowRightIndicator(false)
            requireView().findViewById<AEyeItemView>(R.id.wechatItem).setValue(getString(R.string.text_already_bind))
        }
    }

    /**
     * Builds the update request from the login token, the name row's current value and
     * ApiSex.FEMALE's ordinal. For the avatar, if newAvatarKey is null the stored avatar is kept,
     * or an empty string if that is null too. Otherwise avatarUrl turns the uploaded key into the
     * avatar value.
     */
    private fun updateUserProfile() {
        viewModel.updateUserInfo(
            ReqUpdateUserInfo(
                authenticator.getLoginUser().authToken,
                requireView().findViewById<AEyeItemView>(R.id.nameItem).getValue(),
                ApiSex.FEMALE.ordinal,
                if (viewModel.newAvatarKey == null) authenticator.getLoginUser().avatar ?: "" else avatarUrl(viewModel.newAvatarKey)
            )
        )
    }
}
