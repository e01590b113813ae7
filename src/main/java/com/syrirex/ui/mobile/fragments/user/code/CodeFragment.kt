/*
 * Shows a screen where the user types a code and saves it as part of a user-info update. The
 * action bar gets a title and an up arrow, a clear icon empties the field, and the field's hint
 * shows the passed code or a default prompt. The save menu item sends a ReqUpdateUserInfo to the
 * view model's updateUserInfo. The request holds the logged-in user's token, name and avatar plus
 * the typed text. The view model answers through two observers: success shows a toast and goes
 * back, and an error is passed to handleException.
 */
package com.syrirex.ui.mobile.fragments.user.code

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.syrirex.R
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.handleException
import com.syrirex.common.safeObserver
import com.syrirex.common.toast
import com.syrirex.di.avatarUrl
import com.syrirex.ui.mobile.fragments.settings.home.SettingsHomeViewModel
import com.google.android.material.textfield.TextInputEditText
import com.lorretec.api.api.ReqUpdateUserInfo
import com.lorretec.api.model.ApiSex
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The code is shown only as the hint, never filled in as text, so saving an untouched field sends
 * an empty string.
 */
class CodeFragment(val code: String?) : Fragment() {

    /** For the system, which recreates the screen without the code: the field keeps its plain hint. */
    constructor() : this(null)

    companion object {
        // Passes the code straight to the constructor, not through an arguments bundle.
        fun create(code: String?): CodeFragment = CodeFragment(code)
    }

    /**
     * Koin view model scoped to this fragment; newAvatarKey is read from this same instance when
     * saving.
     */
    private val viewModel: SettingsHomeViewModel by viewModel()
    private val authenticator: Authenticator by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the save item is never inflated and onOptionsItemSelected is never
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_code, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity)
                .supportActionBar?.apply {
                    title = "输入企业邀请码"
                    setDisplayHomeAsUpEnabled(true)
                }

        // Clearing the text makes the hint (the passed code or the prompt) visible again.
        requireView().findViewById<ImageView>(R.id.registrationCodeClear).setOnClickListener {
            val registrationCode = requireView().findViewById<TextInputEditText>(R.id.registrationCode)
            registrationCode.text?.clear()
        }

        // Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        viewModel.updateUserResult.observe(viewLifecycleOwner, safeObserver { result ->
            context?.toast("更新成功")
            activity?.onBackPressed()
        })
        // A refused code (e.g. unknown to the server) is told, and the screen stays.
        viewModel.error.observe(viewLifecycleOwner, safeObserver { context?.handleException(it) })

        val registrationCode = requireView().findViewById<TextInputEditText>(R.id.registrationCode)
        registrationCode.hint = code ?: "请输入企业邀请码"
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.settings_save_code, menu)
    }

    /**
     * The up arrow and save are handled and return true; any other item goes to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            activity?.onBackPressed()
            true
        }
        R.id.menuSave -> {
            updateUserProfile()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun updateUserProfile() {
        // getLoginUser() is called again for each field, so each value comes from the login user
        // at the time of that call.
        val authToken = authenticator.getLoginUser().authToken
        val currentName = authenticator.getLoginUser().name
        val currentSex = ApiSex.FEMALE.ordinal
        // Keeps the stored avatar, or "" when there is none, unless a new key is set. A key "k1"
        // is sent as the avatar base followed by "k1".
        val nextAvatar = if (viewModel.newAvatarKey == null) {
            authenticator.getLoginUser().avatar ?: ""
        } else {
            avatarUrl(viewModel.newAvatarKey)
        }
        // Whatever is typed is sent as it is; an empty field gives "".
        val registrationCode = requireView().findViewById<TextInputEditText>(R.id.registrationCode).text.toString()


        // The arguments are positional, so their order must match the ReqUpdateUserInfo
        // constructor.
        val info = ReqUpdateUserInfo(
                authToken,
                currentName,
                currentSex,
                nextAvatar,
                registrationCode
        )
        // Returns at once; the outcome arrives later through updateUserResult or error.
        viewModel.updateUserInfo(
                info
        )
    }
}
