/*
 * Runs a form screen that gathers a new profile's name, birthday, region, sex and avatar and asks
 * EnrollProfileViewModel to create it. Taps open bottom-sheet wheel pickers, a birthday picker or
 * an image chooser, and each choice goes to the view model through an edit call. The view model's
 * LiveData fields then push the edited values back into the text and image views. Validation
 * errors and the success flag also arrive as LiveData, so the fragment only shows toasts, reopens
 * pickers and pops itself off the back stack. The avatar passes through two activity results in
 * turn: the picked image, then its cropped copy.
 */
package com.syrirex.ui.pad.fragments.file

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.syrirex.R
import com.syrirex.common.amp
import com.syrirex.common.safeObserver
import com.syrirex.common.toast
import com.syrirex.repo.data.model.Province
import com.syrirex.repo.data.model.UISex
import com.syrirex.ui.mobile.fragments.enrollProfile.EnrollProfileViewModel
import com.syrirex.ui.pad.activitys.ClipImageActivity
import com.syrirex.ui.view.ProfileBirthdayPicker
import com.syrirex.ui.view.avatar.IOUtils
import com.aigestudio.wheelpicker.WheelPicker
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog

import org.json.JSONObject

import java.io.File

import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateFileFragment : Fragment() {

    /**
     * Built once at the end of onViewCreated and reused on every tap. Listeners and LiveData
     * observers only reach it after onViewCreated returns, because clicks and LiveData delivery
     * come later.
     */
    private lateinit var sexPicker: BottomSheetDialog
    /**
     * Used by showAvatar as the Glide placeholder. The sex observer switches it, so the female or
     * male image applies from the next avatar load on.
     */
    private var avatarPlaceHolderId: Int = R.mipmap.ic_avatar_male
    /**
     * Obtained through Koin's viewModel delegate, so it lives as long as this fragment and is
     * created on first access.
     */
    private val viewModelPro: EnrollProfileViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pad_create_file, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.confirmCreation).setOnClickListener {
            amp().logEvent("click done to create profile")
            // Name, birthday, region and sex are read from the text now on screen, while the
            // remaining fields come from the view model's current edited values. Errors from this
            // call come back through the *Error LiveData observed below.
            viewModelPro.createProfile(
                name = requireView().findViewById<EditText>(R.id.nameValue).text.toString(),
                birthday = requireView().findViewById<TextView>(R.id.birthdayValue).text.toString(),
                region = requireView().findViewById<TextView>(R.id.locationValue).text.toString(),
                avatar = viewModelPro.editedAvatar.value,
                sexIndex = requireView().findViewById<TextView>(R.id.sexValue).text.toString(),
                heightIndex = viewModelPro.editedHeightIndex.value,
                weightIndex = viewModelPro.editedWeightIndex.value,
                fatherVisionIndex = viewModelPro.editedFatherVisionIndex.value,
                motherVisionIndex = viewModelPro.editedMotherVisionIndex.value,
                latestDate = viewModelPro.editedLatestVTDate.value,
                rightVisionIndex = viewModelPro.editedRightVisionIndex.value,
                rightAstigmatismIndex = viewModelPro.editedRightAstigmatismIndex.value,
                leftVisionIndex = viewModelPro.editedLeftVisionIndex.value,
                leftAstigmatismIndex = viewModelPro.editedLeftAstigmatismIndex.value
            )
        }


        requireView().findViewById<TextView>(R.id.sexValue).let { sexValue ->
            sexValue.setOnClickListener {
                amp().logEvent("click sex")
                sexPicker.show()
            }
        }

        requireView().findViewById<TextView>(R.id.birthdayValue).setOnClickListener {
            amp().logEvent("click birthday")

            // The picker hands back a birthday string. It goes to the view model, and the
            // editedBirthday observer then writes it into the field.
            context!!.let {
                ProfileBirthdayPicker(it) { birthdayStr ->
                    viewModelPro.editBirthday(birthday = birthdayStr)
                }
            }.show()
        }


        requireView().findViewById<ImageView>(R.id.imageView15).setOnClickListener {
            amp().logEvent("click avatar")
            pickNewAvatar()
        }

        // Until the province list arrives, tapping the location only shows a loading hint
        requireView().findViewById<TextView>(R.id.locationValue).setOnClickListener {
            amp().logEvent("click address on initial")
            context?.toast("正在加载数据，请稍等！")
        }

        // Each new avatar value, such as the crop's file URI, is reloaded through showAvatar.
        viewModelPro.editedAvatar.observe(this, safeObserver { any ->
            showAvatar(any = any)
        })

        viewModelPro.editedSexIndex.observe(this, safeObserver { index ->
            requireView().findViewById<TextView>(R.id.sexValue).text =
                viewModelPro.sexValues[index]
            // For example, with index equal to UISex.FEMALE.ordinal the female placeholder is
            // chosen, and any other index picks the male one.
            avatarPlaceHolderId = if (index == UISex.FEMALE.ordinal) {
                R.mipmap.ic_avatar_female
            } else {
                R.mipmap.ic_avatar_male
            }
        })

        // An empty string means no error, so only non-empty messages change the field and show a
        // toast.
        viewModelPro.nameError.observe(this, safeObserver { errorStr ->
            if (errorStr.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.nameValue).hint = "请输入姓名"
                context?.toast(errorStr)
            }
        })

        viewModelPro.birthdayError.observe(this, safeObserver { errorStr ->
            if (errorStr.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.birthdayValue).text = "请选择生日"
                context?.toast(errorStr)
            }
        })

        viewModelPro.regionError.observe(this, safeObserver { errorStr ->
            if (errorStr.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.locationValue).text = "请选择地址"
                context?.toast(errorStr)
            }
        })

        // A sex error reopens the sex wheel at once so the user can choose a value.
        viewModelPro.sexError.observe(this, safeObserver { errorStr ->
            if (errorStr.isNotEmpty()) {
                sexPicker.show()
                context?.toast(errorStr)
            }
        })

        // setOnClickListener replaces the loading-hint listener. Each new emission rebinds the
        // click to the latest province list.
        viewModelPro.provinces.observe(this, safeObserver { provinceList ->
            requireView().findViewById<TextView>(R.id.locationValue).setOnClickListener {
                amp().logEvent("click address")
                pickAddress(provinceList)
            }
        })

        viewModelPro.editedBirthday.observe(this, safeObserver {
            requireView().findViewById<TextView>(R.id.birthdayValue).text = it
        })

        viewModelPro.editedRegion.observe(this, safeObserver {
            requireView().findViewById<TextView>(R.id.locationValue).text = it
        })

        // The picker calls back with the chosen position, not the item. For example, choosing the
        // second entry calls editSexIndex(1), and the editedSexIndex observer then shows
        // sexValues[1].
        viewModelPro.let { nonNullViewModelPro ->
            sexPicker = getPicker(nonNullViewModelPro.sexValues) { sexIndex ->
                nonNullViewModelPro.editSexIndex(sexIndex)
            }
        }

    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // On success the form is closed by popping the back stack. A false value leaves the screen
        // open.
        viewModelPro.createSuccess.observe(this, safeObserver { isSuccess ->
            if (isSuccess) {
                context?.toast("创建成功")
                fragmentManager?.popBackStack()
            }
        })
    }

    private fun pickNewAvatar() {

        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT

        // Request code 1 marks the chooser result; onActivityResult compares against it before
        // starting the crop step.
        startActivityForResult(Intent.createChooser(intent, "Pick An Image..."), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results arrive in two steps: code 1 with the chosen content URI, then REQUEST_CLIP_IMAGE
        // with the cropped file. A cancelled pick or a null URI ends the flow with no change.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val selectedImage: Uri? = data?.data
                selectedImage?.let {
                    // The picked image is cropped to a square, 3:3. The crop is written to a new
                    // file in the app's cache, so the picked file stays as it was.
                    ClipImageActivity.prepare()
                        .aspectX(3)
                        .aspectY(3)
                        .inputPath(IOUtils.getPhotoPathFromContentUri(context, it))
                        .outputPath(File(context!!.cacheDir, "${System.currentTimeMillis()}.jpg").path)
                        .startForResult(activity!!, REQUEST_CLIP_IMAGE)
                }
            }
        } else if (requestCode == REQUEST_CLIP_IMAGE) {
            // The cropped file's path is read back from the result bundle and turned into a file
            // URI.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Only a successful crop with result data updates the avatar, and a cancelled crop
                // keeps the previous one.
                viewModelPro.editAvatar(
                    Uri.fromFile(
                        File(ClipImageActivity.ClipOptions.createFromBundle(data).outputPath)
                    )
                )
            }
        }
    }


    /**
     * The province list must be non-empty, since the city wheel is seeded from its first element
     * and first() throws on an empty list. The dialog is built anew on each call.
     */
    fun pickAddress(provinces: List<Province>) {
        val dialog = BottomSheetDialog(context!!, R.style.BottomSheetDialog)
        val dialogView =
            dialog.layoutInflater.inflate(R.layout.dialog_address_picker, view as ViewGroup, false)

        dialogView.findViewById<WheelPicker>(R.id.provincePicker).setData(provinces.map { it.name })

        // Changing the province loads that province's cities and resets the city wheel to position
        // 0, so the city index stays inside the new list.
        dialogView.findViewById<WheelPicker>(R.id.provincePicker).setOnItemSelectedListener { _, _, position ->
            dialogView.findViewById<WheelPicker>(R.id.cityPicker).data = provinces[position].cities
            dialogView.findViewById<WheelPicker>(R.id.cityPicker).setSelectedItemPosition(0)
        }

        dialogView.findViewById<WheelPicker>(R.id.cityPicker).setData(provinces.first().cities)


        dialogView.findViewById<TextView>(R.id.submitAddress).setOnClickListener { button ->
            amp().logEvent("click ok to pick address")
            // Both wheel positions index straight into the lists. For example, province position 2
            // and city position 0 give provinces[2].cities[0], which is sent with the province
            // name.
            provinces[dialogView.findViewById<WheelPicker>(R.id.provincePicker).currentItemPosition].let { selectedProvince ->
                selectedProvince.cities[dialogView.findViewById<WheelPicker>(R.id.cityPicker).currentItemPosition].let { selectedCity ->
                    viewModelPro.editRegion(selectedProvince.name, selectedCity)
                    dialog.dismiss()
                }
            }
        }

        dialogView.findViewById<TextView>(R.id.cancelAddressPicker).setOnClickListener { _ ->
            amp().logEvent("click cancel to dismiss address picker")
            dialog.dismiss()
        }

        dialog.setContentView(dialogView)
        dialog.show()
    }

    /**
     * Builds the dialog but does not show it, so the caller decides when to call show().
     */
    private fun <T> getPicker(data: List<T>, success: (Int) -> Unit): BottomSheetDialog {
        val dialog = BottomSheetDialog(context!!, R.style.BottomSheetDialog)
        val dialogView =
            dialog.layoutInflater.inflate(R.layout.dialog_picker, view as ViewGroup, false)
        dialogView.findViewById<WheelPicker>(R.id.wheelPicker).setData(data)

        dialogView.findViewById<TextView>(R.id.dialogCancel).setOnClickListener {
            amp().logEvent("click cancel to dismiss picker")
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.dialogSubmit).setOnClickListener {
            amp().logEvent(
                "click ok to pick value",
                JSONObject().apply {
                    // The logged value is the selected item's string form, while the callback
                    // below receives only its position.
                    put("value", "${data[dialogView.findViewById<WheelPicker>(R.id.wheelPicker).currentItemPosition]}")
                })
            // The callback runs before dismiss, so the view model is updated while the dialog is
            // still up.
            success(dialogView.findViewById<WheelPicker>(R.id.wheelPicker).currentItemPosition)
            dialog.dismiss()
        }
        dialog.setContentView(dialogView)
        return dialog
    }

    /**
     * Glide loads the string as a path or URI, crops it to a circle and shows the current
     * placeholder while loading.
     */
    private fun showAvatar(any: String) {
        Glide.with(requireView().findViewById<ImageView>(R.id.imageView15))
            .load(any)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .apply(RequestOptions().placeholder(avatarPlaceHolderId))
            .into(requireView().findViewById<ImageView>(R.id.imageView15))
    }
}
