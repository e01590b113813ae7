/*
 * Shows a form that either creates a new profile or updates an existing one, depending on the
 * profile id in the fragment arguments: -1 means create, and any other value means edit. Taps on
 * form rows open bottom-sheet wheel pickers or dialogs, and each selection goes to the view model
 * as an index or a string. The fragment observes the view model's LiveData and writes each edited
 * value back into its row. Observers are registered in onActivityCreated and the pickers are built
 * right after, while onStart switches the rows into create or edit mode. Saving reads text from
 * the rows and indices from the view model, and a reported success finishes the host activity with
 * RESULT_OK.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.asPattern
import com.syrirex.common.handleException
import com.syrirex.common.safeObserver
import com.syrirex.common.setLTPValue
import com.syrirex.common.toast
import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.model.Province
import com.syrirex.repo.data.model.UISex
import com.syrirex.ui.view.AEyeItemView
import com.aigestudio.wheelpicker.WheelPicker
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lorretec.api.model.ApiSex

import de.hdodenhof.circleimageview.CircleImageView

import kotlin.math.roundToInt

import org.koin.androidx.viewmodel.ext.android.viewModel

class EnrollProfileFragment : Fragment() {

    /**
     * Injected through Koin's viewModel delegate. It holds every edited value, so after a
     * configuration change the rebuilt rows are filled again from its LiveData.
     */
    internal val viewModel: EnrollProfileViewModel by viewModel()

    /**
     * -1 marks create mode. onStart, the save menu and the action bar title all branch on this
     * value, which onCreate overwrites from the arguments.
     */
    private var profileId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the save action does not appear.
        this.setHasOptionsMenu(true)
        // Throws if the fragment has no arguments, so instances must come from create(), which
        // always stores the id. A missing key would read as 0, not -1, and would select edit mode.
        val bundle = this.arguments!!
        profileId = bundle.getLong(IN_PROFILE_ID)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enroll_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each picker dialog is a lateinit field built in initPickers during onActivityCreated.
        // That happens before a row can be clicked, so show() finds it initialized.
        requireView().findViewById<AEyeItemView>(R.id.sexItem).setOnClickListener {
            amp().logEvent("click sex")
            sexPicker.show()
        }

        requireView().findViewById<CircleImageView>(R.id.profileAvatar).setOnClickListener {
            amp().logEvent("click avatar")
            pickNewAvatar()
        }

        requireView().findViewById<AEyeItemView>(R.id.heightItem).setOnClickListener {
            amp().logEvent("click height")
            heightPicker.show()
        }

        requireView().findViewById<AEyeItemView>(R.id.weightItem).setOnClickListener {
            amp().logEvent("click weight")
            weightPicker.show()
        }

        requireView().findViewById<AEyeItemView>(R.id.motherItem).setOnClickListener {
            amp().logEvent("click mother vision")
            motherVisionPicker.show()
        }

        requireView().findViewById<AEyeItemView>(R.id.fatherItem).setOnClickListener {
            amp().logEvent("click father vision")
            fatherVisionPicker.show()
        }

        // The birthday row uses a separate listener class that is given this fragment, rather than
        // a lambda.
        requireView().findViewById<AEyeItemView>(R.id.birthdayItem).setOnClickListener(
            BirthdayClickListener(this)
        )

        // The address and school rows only show a toast here: "loading, please wait" and "choose a
        // region first". setOnClickListener keeps one listener per view, so any later call for
        // these rows replaces these handlers.
        requireView().findViewById<AEyeItemView>(R.id.addressItem).setOnClickListener {

            amp().logEvent("click address on initial")
            context?.let {
                it.toast("正在加载数据，请稍等！")
            }
        }

        requireView().findViewById<AEyeItemView>(R.id.schoolItem).setOnClickListener {
            amp().logEvent("click school on initial")
            context?.let {
                it.toast("请先选择地区！")
            }
        }

        // The expanded state of the extra-fields section lives in this local, which the click
        // lambda captures. The section therefore starts collapsed each time the view is created,
        // whatever it was before.
        var isMore = false

        requireView().findViewById<TextView>(R.id.more).setOnClickListener {
            if (isMore) {
                requireView().findViewById<ConstraintLayout>(R.id.moreLayout).visibility = View.GONE
                isMore = false
                val drawable = resources.getDrawable(R.drawable.ic_ip_btn_normale_down)
                // setCompoundDrawables draws with the drawable's current bounds, so the bounds
                // must be set first or the arrow has no size. The expanding branch below does the
                // same with the up arrow.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                requireView().findViewById<TextView>(R.id.more)
                    .setCompoundDrawables(null, null, drawable, null)
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.moreLayout).visibility =
                    View.VISIBLE
                isMore = true
                val drawable = resources.getDrawable(R.drawable.ic_ip_btn_normal_up)
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                requireView().findViewById<TextView>(R.id.more)
                    .setCompoundDrawables(null, null, drawable, null)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.settings_save, menu)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.apply {
            title =
                if (profileId == -1L) getString(R.string.fragment_title_enroll_profile) else "更新档案"
            setDisplayHomeAsUpEnabled(true)
        }

        // A true value shows a toast and then finishes the host activity with RESULT_OK. A false
        // value does nothing.
        viewModel.createSuccess.observe(this, safeObserver {
            if (it) {
                context?.let {
                    it.toast("创建成功")
                }
                activity?.let {
                    it.setResult(Activity.RESULT_OK)
                    it.finish()
                }
            }
        })

        viewModel.updateSuccess.observe(this, safeObserver {
            if (it) {
                // The update path calls setLTPValue(0) before finishing with RESULT_OK. Unlike the
                // create path, the toast comes after finish().
                setLTPValue(0)
                activity?.let {
                    it.setResult(Activity.RESULT_OK)
                    it.finish()
                }
                context?.let {
                    it.toast("更新成功")
                }
            }
        })

        // The shared progress bar follows the view model's loading flag.
        viewModel.loading.observe(this, safeObserver {
            if (it) {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).show()
            } else {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingProgress).hide()
            }
        })

        viewModel.error.observe(this, safeObserver {
            context?.let { context ->
                context.handleException(it)
            }
        })

        // Validation errors arrive as strings, and an empty string means no error. Each non-empty
        // error sends the user to the offending row by focusing it, clicking it or opening its
        // picker, then shows the message as a toast.
        viewModel.nameError.observe(this, safeObserver {
            if (it.isNotEmpty()) {
                requireView().findViewById<AEyeItemView>(R.id.nameItem).focusValue()
                context?.let { context -> context.toast(it) }
            }
        })

        viewModel.birthdayError.observe(this, safeObserver {
            if (it.isNotEmpty()) {
                // performClick runs the row's current listener, so this reopens the birthday
                // chooser.
                requireView().findViewById<AEyeItemView>(R.id.birthdayItem).performClick()
                context?.let { context -> context.toast(it) }
            }
        })

        viewModel.regionError.observe(this, safeObserver {
            if (it.isNotEmpty()) {
                // Triggers whatever listener the address row has at this moment, which may still
                // be the loading toast set in onViewCreated.
                requireView().findViewById<AEyeItemView>(R.id.addressItem).performClick()
                context?.let { context -> context.toast(it) }
            }
        })

        viewModel.schoolError.observe(this, safeObserver {
            if (it.isNotEmpty()) {
                requireView().findViewById<AEyeItemView>(R.id.schoolItem).performClick()
                context?.let { context -> context.toast(it) }
            }
        })

        viewModel.sexError.observe(this, safeObserver {
            if (it.isNotEmpty()) {
                // Sex has no row-click equivalent here. The picker dialog is shown directly.
                sexPicker.show()
                context?.let { context -> context.toast(it) }
            }
        })

        viewModel.provinces.observe(this,
            safeObserver(ProvincesLoadedCallback(this))
        )

        viewModel.schoolList.observe(this, safeObserver(SchoolsLoadedCallback(this)))

        observeMoreFields()

        viewModel.editProfile.observe(this, safeObserver {
            showEditProfile(it)
        })

        viewModel.editedAvatar.observe(this, safeObserver {
            showAvatar(it)
        })

        // Exit confirmation is delegated to a callback object that is given this fragment.
        viewModel.warningUserToSave.observe(this, safeObserver(ExitConfirmCallback(this)))

        // Sex is stored as an index into sexValues. Choosing female switches the placeholder id,
        // but the image is not reloaded here, so the new placeholder only appears on the next
        // showAvatar call.
        viewModel.editedSexIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.sexItem).value =
                viewModel.sexValues[it]
            avatarPlaceHolderId = if (it == UISex.FEMALE.ordinal) {
                R.mipmap.ic_avatar_female
            } else {
                R.mipmap.ic_avatar_male
            }
        })

        viewModel.editedBirthday.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.birthdayItem).value = it
        })

        viewModel.editedRegion.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.addressItem).value = it
        })

        // Runs last, yet still before any observer fires. LiveData delivers values only once the
        // lifecycle owner is started, so observers that show pickers never meet an uninitialized
        // lateinit.
        initPickers()
    }

    /**
     * Each LiveData here holds an index, and the row shows the entry at that index in the matching
     * value list. An index outside that list's range throws. Height and weight get a unit suffix;
     * for example, an entry of 172 shows as 172cm.
     */
    private fun observeMoreFields() {
        viewModel.editedHeightIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.heightItem).value =
                "${viewModel.heightValues[it].toInt()}cm"
        })

        viewModel.editedWeightIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.weightItem).value =
                "${viewModel.weightValues[it].toInt()}kg"
        })

        viewModel.editedSchool.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.schoolItem).value = it
        })

        viewModel.editedMotherVisionIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.motherItem).value =
                viewModel.parentsVisionValues[it]
        })

        viewModel.editedFatherVisionIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.fatherItem).value =
                viewModel.parentsVisionValues[it]
        })

        // Vision rows show the list entry's toString; the astigmatism rows below show the entry
        // itself.
        viewModel.editedRightVisionIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.rightEyeVisionItem).value =
                viewModel.visionValues[it].toString()
        })

        viewModel.editedRightAstigmatismIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.rightEyeAstigmatismItem).value =
                viewModel.astigmatismValues[it]
        })

        viewModel.editedLeftVisionIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.leftEyeVisionItem).value =
                viewModel.visionValues[it].toString()
        })

        viewModel.editedLeftAstigmatismIndex.observe(this, safeObserver {
            requireView().findViewById<AEyeItemView>(R.id.leftEyeAstigmatismItem).value =
                viewModel.astigmatismValues[it]
        })
    }

    /**
     * Each picker is built once and reused, so its dialog and wheel persist between openings. The
     * father and mother pickers share one value list but are separate dialogs.
     */
    private lateinit var sexPicker: BottomSheetDialog

    private lateinit var heightPicker: BottomSheetDialog

    private lateinit var weightPicker: BottomSheetDialog

    private lateinit var fatherVisionPicker: BottomSheetDialog

    private lateinit var motherVisionPicker: BottomSheetDialog

    private lateinit var rightVisionPicker: BottomSheetDialog

    private lateinit var rightAstigmatismPicker: BottomSheetDialog

    private lateinit var leftVisionPicker: BottomSheetDialog

    private lateinit var leftAstigmatismPicker: BottomSheetDialog

    /**
     * Each callback receives the wheel index chosen in its dialog and forwards it to the matching
     * view-model edit method. The observers above then turn that LiveData back into row text.
     */
    private fun initPickers() {
        sexPicker = getPicker(viewModel.sexValues) {
            viewModel.editSexIndex(it)
        }

        heightPicker = getPicker(viewModel.heightValues) {
            viewModel.editHeightIndex(it)
        }

        weightPicker = getPicker(viewModel.weightValues) {
            viewModel.editWeightIndex(it)
        }

        fatherVisionPicker = getPicker(viewModel.parentsVisionValues) {
            viewModel.editFatherVisionIndex(it)
        }

        motherVisionPicker = getPicker(viewModel.parentsVisionValues) {
            viewModel.editMotherVisionIndex(it)
        }

        rightVisionPicker = getPicker(viewModel.visionValues) {
            viewModel.editRightVisionIndex(it)
        }

        rightAstigmatismPicker = getPicker(viewModel.astigmatismValues) {
            viewModel.editRightAstigmatismIndex(it)
        }

        leftVisionPicker = getPicker(viewModel.visionValues) {
            viewModel.editLeftVisionIndex(it)
        }

        leftAstigmatismPicker = getPicker(viewModel.astigmatismValues) {
            viewModel.editLeftAstigmatismIndex(it)
        }
    }

    /**
     * Runs on every start, not just the first. In edit mode the profile is loaded once, so rows
     * edited before the avatar chooser returns stay.
     */
    override fun onStart() {
        super.onStart()
        // Because this runs on every start, create mode reattaches the eye-row listeners and edit
        // mode disables those rows again each time. Repeating either step leaves the same end
        // state.
        when (profileId) {
            -1L -> {
                this.initCreateNewProfile()
            }
            else -> {
                this.initEditProfile(profileId)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow is not handled here. The view model's onBackPressed decides what
            // follows.
            android.R.id.home -> {
                viewModel.onBackPressed()
                true
            }
            R.id.menuSave -> {
                when (profileId) {
                    -1L -> {
                        amp().logEvent("click done to create profile")
                        // Name, birthday, address, school and sex are read as displayed row text.
                        // Avatar, height, weight, parent vision, the latest test date and the eye
                        // values come from the view model's LiveData, and each may be null if
                        // never set.
                        viewModel.createProfile(
                            requireView().findViewById<AEyeItemView>(R.id.nameItem).value,
                            requireView().findViewById<AEyeItemView>(R.id.birthdayItem).value,
                            requireView().findViewById<AEyeItemView>(R.id.addressItem).value,
                            requireView().findViewById<AEyeItemView>(R.id.schoolItem).value,
                            viewModel.editedAvatar.value,
                            requireView().findViewById<AEyeItemView>(R.id.sexItem).value,
                            viewModel.editedHeightIndex.value,
                            viewModel.editedWeightIndex.value,
                            viewModel.editedFatherVisionIndex.value,
                            viewModel.editedMotherVisionIndex.value,
                            viewModel.editedLatestVTDate.value,
                            viewModel.editedRightVisionIndex.value,
                            viewModel.editedRightAstigmatismIndex.value,
                            viewModel.editedLeftVisionIndex.value,
                            viewModel.editedLeftAstigmatismIndex.value
                        )
                    }
                    else -> {
                        amp().logEvent("click done to update profile")
                        // The update call passes no eye vision or astigmatism values. In edit mode
                        // those rows are made non-clickable by initEditProfile.
                        viewModel.updateProfile(
                            requireView().findViewById<AEyeItemView>(R.id.nameItem).value,
                            requireView().findViewById<AEyeItemView>(R.id.birthdayItem).value,
                            requireView().findViewById<AEyeItemView>(R.id.addressItem).value,
                            requireView().findViewById<AEyeItemView>(R.id.schoolItem).value,
                            viewModel.editedAvatar.value,
                            requireView().findViewById<AEyeItemView>(R.id.sexItem).value,
                            viewModel.editedHeightIndex.value,
                            viewModel.editedWeightIndex.value,
                            viewModel.editedFatherVisionIndex.value,
                            viewModel.editedMotherVisionIndex.value,
                            viewModel.editedLatestVTDate.value
                        )
                    }
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the image chooser started in pickNewAvatar
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            // A result without a content URI is ignored, and the current avatar stays.
            data.data?.let {
                viewModel.editAvatar(it)
            }
        }
    }

    private fun initEditProfile(profileId: Long) {
        // When updating, the latest test date and all four eye rows stay visible but cannot be
        // edited.
        requireView().findViewById<AEyeItemView>(R.id.latestVTDateItem).isValueClickable = false
        requireView().findViewById<AEyeItemView>(R.id.leftEyeAstigmatismItem)
            .isValueClickable = false
        requireView().findViewById<AEyeItemView>(R.id.leftEyeVisionItem).isValueClickable =
            false
        requireView().findViewById<AEyeItemView>(R.id.rightEyeAstigmatismItem)
            .isValueClickable = false
        requireView().findViewById<AEyeItemView>(R.id.rightEyeVisionItem).isValueClickable =
            false
        // The profile is fetched only while editProfile is still empty. The observer registered in
        // onActivityCreated then fills the rows through showEditProfile.
        if (viewModel.editProfile.value == null) viewModel.loadEditProfile(profileId)

    }

    private fun initCreateNewProfile() {
        // The eye rows get picker listeners only in create mode. The latest test date uses its own
        // listener class, which is given this fragment.
        requireView().findViewById<AEyeItemView>(R.id.leftEyeAstigmatismItem).setOnClickListener {
            amp().logEvent("click left eye astigmatism")
            leftAstigmatismPicker.show()
        }
        requireView().findViewById<AEyeItemView>(R.id.leftEyeVisionItem).setOnClickListener {
            amp().logEvent("click left eye vision")
            leftVisionPicker.show()
        }
        requireView().findViewById<AEyeItemView>(R.id.rightEyeVisionItem).setOnClickListener {
            amp().logEvent("click right eye vision")
            rightVisionPicker.show()
        }
        requireView().findViewById<AEyeItemView>(R.id.rightEyeAstigmatismItem).setOnClickListener {
            amp().logEvent("click right eye astigmatism")
            rightAstigmatismPicker.show()
        }

        requireView().findViewById<AEyeItemView>(R.id.latestVTDateItem).setOnClickListener(
            LatestVisionDateClickListener(this)
        )
    }

    private fun pickNewAvatar() {
        val intent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
        }
        // Request code 1 must match the check in onActivityResult. The chooser lets any app that
        // serves image content answer ACTION_GET_CONTENT.
        startActivityForResult(Intent.createChooser(intent, "Pick An Image..."), 1)
    }

    internal fun pickAddress(provinces: List<Province>) {
        // Requires an attached fragment with a created view, because context!! and the cast of
        // view to ViewGroup both throw otherwise. Since attachToRoot is false, the root only
        // supplies layout parameters.
        val dialog = BottomSheetDialog(context!!)
        val layout = dialog.layoutInflater.inflate(
            R.layout.dialog_address_picker,
            view as ViewGroup,
            false
        )

        layout.findViewById<WheelPicker>(R.id.provincePicker).apply {
            // The wheel shows only names. The listeners get the full Province list, so they can
            // map a wheel index back to its Province.
            this.data = provinces.map { it.name }
        }

        layout.findViewById<WheelPicker>(R.id.provincePicker).setOnItemSelectedListener(
            ProvincePickerSelectionListener(layout, dialog, this, provinces)
        )

        layout.findViewById<WheelPicker>(R.id.cityPicker).apply {
            // first() throws on an empty province list. The city wheel starts out filled with the
            // first province's cities.
            data = provinces.first().cities
        }

        layout.findViewById<TextView>(R.id.submitAddress).setOnClickListener(
            ProvincePickerConfirmListener(layout, dialog, this, provinces)
        )

        layout.findViewById<TextView>(R.id.cancelAddressPicker).setOnClickListener(
            ProvincePickerCancelListener(dialog, this, provinces)
        )

        // Unlike the cached pickers, a new address dialog is built and shown on every call.
        dialog.setContentView(layout)
        dialog.show()
    }


    internal fun pickSchool(schoolList: List<String>) {
        // An empty list means the region has no schools. The user is told to choose another
        // region, and no dialog opens.
        if (schoolList.isEmpty()) {
            context?.let {
                it.toast("不支持该地区，请选择其他地区")
            }
        } else {
            getPicker(schoolList) {
                // -1 is skipped, so an absent selection never indexes the list.
                if (it == -1) return@getPicker
                val selectedSchool = schoolList[it]
                viewModel.editSchool(selectedSchool)
            }.show()
        }
    }

    private fun <T> getPicker(
        data: List<T>,
        success: (Int) -> Unit
    ): BottomSheetDialog {
        // Has the same preconditions as pickAddress: an attached context and a created view.
        val dialog = BottomSheetDialog(context!!)
        val layout = dialog.layoutInflater.inflate(
            R.layout.dialog_picker,
            view as ViewGroup,
            false
        )
        layout.findViewById<WheelPicker>(R.id.wheelPicker).apply {
            this.data = data
        }

        // Both buttons get the same success callback and data list. The dialog is returned
        // unshown, so each caller decides when to show it: initPickers keeps its dialogs for
        // reuse, while pickSchool builds and shows a fresh one each time.
        layout.findViewById<TextView>(R.id.dialogCancel).setOnClickListener(
            EnrollProfilePickerCancelListener(dialog, this, data, success)
        )

        layout.findViewById<TextView>(R.id.dialogSubmit).setOnClickListener(
            EnrollProfilePickerConfirmListener(layout, dialog, this, data, success)
        )

        dialog.setContentView(layout)
        return dialog
    }


    /**
     * Starts as the male image. The sex-index observer and showEditProfile both change it.
     */
    private var avatarPlaceHolderId = R.mipmap.ic_avatar_male

    private fun showAvatar(avatar: String?) {
        // Glide is tied to the image view. The placeholder is whatever avatarPlaceHolderId holds
        // when this call is made.
        Glide.with(requireView().findViewById<CircleImageView>(R.id.profileAvatar))
            .load(avatar)
            .apply(RequestOptions().placeholder(avatarPlaceHolderId))
            .into(requireView().findViewById<CircleImageView>(R.id.profileAvatar))
    }

    private fun showEditProfile(profile: Profile) {
        // Set before showAvatar so the placeholder matches the loaded profile's sex.
        avatarPlaceHolderId =
            if (profile.sex == ApiSex.FEMALE) {
                R.mipmap.ic_avatar_female
            } else {
                R.mipmap.ic_avatar_male
            }

        showAvatar(profile.avatar)

        requireView().findViewById<AEyeItemView>(R.id.nameItem).value = profile.name
        // UNKNOWN sex leaves the row blank instead of showing a label.
        requireView().findViewById<AEyeItemView>(R.id.sexItem).value =
            if (profile.sex == ApiSex.UNKNOWN) ""
            else profile.sex.toString(context!!)

        requireView().findViewById<AEyeItemView>(R.id.birthdayItem).value =
            profile.birthday.asPattern("yyyy-MM-dd")

        // Heights are rounded with roundToInt, so 172.6 becomes 173cm and 172.4 becomes 172cm. A
        // null height leaves the row empty. Weight follows the same rule with kg.
        requireView().findViewById<AEyeItemView>(R.id.heightItem).value =
            if (profile.height == null) ""
            else String.format("%dcm", profile.height!!.roundToInt())

        requireView().findViewById<AEyeItemView>(R.id.weightItem).value =
            if (profile.weight == null) ""
            else String.format("%dkg", profile.weight!!.roundToInt())

        requireView().findViewById<AEyeItemView>(R.id.addressItem).value = profile.address
        // A stored city loads its school list directly. Without a city, the view model tries to
        // work one out from the address text.
        if (profile.city != null) {
            viewModel.loadSchoolListForCity(profile.city!!)
        } else {
            viewModel.tryLoadSchoolListByAddress(profile.address)
        }
        // The school text is set from the profile whether or not the school list has finished
        // loading.
        requireView().findViewById<AEyeItemView>(R.id.schoolItem).value = profile.school
        requireView().findViewById<AEyeItemView>(R.id.fatherItem).value =
            profile.fatherVision?.toString(context!!) ?: ""
        requireView().findViewById<AEyeItemView>(R.id.motherItem).value =
            profile.motherVision?.toString(context!!) ?: ""
        requireView().findViewById<AEyeItemView>(R.id.latestVTDateItem).value =
            profile.latestVTDate?.asPattern("yyyy-MM-dd") ?: ""

        // Null astigmatism values show as an empty row.
        requireView().findViewById<AEyeItemView>(R.id.rightEyeAstigmatismItem).value =
            profile.rightEyeAstigmatismValue?.toString() ?: ""
        requireView().findViewById<AEyeItemView>(R.id.leftEyeAstigmatismItem).value =
            profile.leftEyeAstigmatismValue?.toString() ?: ""

    }

    companion object {

        private const val IN_PROFILE_ID = "profile id"

        /**
         * The default of -1 builds a create-mode fragment; pass an existing id for edit mode. The
         * id is stored in the arguments Bundle, which the framework restores when it recreates the
         * fragment.
         */
        fun create(profileId: Long = -1L): EnrollProfileFragment {
            val instance = EnrollProfileFragment()
            val bundle = Bundle()
            bundle.putLong(IN_PROFILE_ID, profileId)
            instance.arguments = bundle
            return instance
        }
    }


}
