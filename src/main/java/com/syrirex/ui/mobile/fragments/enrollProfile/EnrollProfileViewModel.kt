/*
 * Backs a screen that creates or edits a profile by holding each picker's chosen index or text in
 * LiveData for the view to observe, and by turning those indices into real values before saving
 * through ProfileRepo. The value lists below are the pickers' option lists, so an index from the
 * view is only meaningful against the same list. Editing needs loadEditProfile to finish first,
 * because updateProfile takes the profile id from editProfile. Both save methods run the
 * validators, which push error text (empty when valid) into the error LiveData and stop the save
 * on the first failure.
 */
package com.syrirex.ui.mobile.fragments.enrollProfile

import android.content.Context
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import anet.channel.util.Utils

import com.syrirex.R
import com.syrirex.common.AppError
import com.syrirex.common.UIViewModel
import com.syrirex.common.asLiveData
import com.syrirex.di.avatarUrl
import com.syrirex.repo.ProfileRepo
import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.model.AEyeAstigmatism
import com.syrirex.repo.data.model.AEyeLevel
import com.syrirex.repo.data.model.Province
import com.syrirex.repo.data.model.UISex
import com.lorretec.api.model.ApiVision

class EnrollProfileViewModel(
    private val appContext: Context,
    private val profileRepo: ProfileRepo
) : UIViewModel() {

    /**
     * Each error holder carries the message to show, or an empty string once that field has passed
     * validation.
     */
    private val _nameError = MutableLiveData<String>()
    private val _birthdayError = MutableLiveData<String>()
    private val _regionError = MutableLiveData<String>()
    private val _schoolError = MutableLiveData<String>()
    private val _sexError = MutableLiveData<String>()
    private val _provinces = MutableLiveData<List<Province>>()
    private val _editProfile = MutableLiveData<Profile>()
    private val _schoolList = MutableLiveData<List<String>>()
    private val _warningUserToSave = MutableLiveData<Boolean>()
    private val _editedAvatar = MutableLiveData<String>()
    private val _editedSexIndex = MutableLiveData<Int>()
    private val _editedBirthday = MutableLiveData<String>()
    private val _editedHeightIndex = MutableLiveData<Int>()
    private val _editedWeightIndex = MutableLiveData<Int>()
    private val _editedFatherVisionIndex = MutableLiveData<Int>()
    private val _editedMotherVisionIndex = MutableLiveData<Int>()
    private val _editedLatestVTDate = MutableLiveData<String>()
    private val _editedRightVisionIndex = MutableLiveData<Int>()
    private val _editedRightAstigmatismIndex = MutableLiveData<Int>()
    private val _editedLeftVisionIndex = MutableLiveData<Int>()
    private val _editedLeftAstigmatismIndex = MutableLiveData<Int>()
    private val _editedRegion = MutableLiveData<String>()
    private val _editedSchool = MutableLiveData<String>()

    private val _createSuccess = MutableLiveData<Boolean>()
    private val _updateSuccess = MutableLiveData<Boolean>()

    val sexValues: List<String> = UISex.values().map { it.toString(appContext) }

    /**
     * Height index i stands for 80 + i, so the 170 entries run from index 0 (80) to index 169
     * (249).
     */
    val heightValues: List<Int> = (80..249).toList()

    /**
     * Weight index i stands for 30 + i, giving 120 entries from 30 to 149.
     */
    val weightValues: List<Int> = (30..149).toList()

    val parentsVisionValues: List<String> = ApiVision.values().map { it.toString(appContext) }

    val visionValues: List<Float> = AEyeLevel.values().map { it.vision }

    val astigmatismValues: List<String> = AEyeAstigmatism.values().map { it.description(appContext) }

    val nameError: LiveData<String> = _nameError.asLiveData()
    val birthdayError: LiveData<String> = _birthdayError.asLiveData()
    val regionError: LiveData<String> = _regionError.asLiveData()
    val schoolError: LiveData<String> = _schoolError.asLiveData()
    val sexError: LiveData<String> = _sexError.asLiveData()
    val provinces: LiveData<List<Province>> = _provinces.asLiveData()
    val editProfile: LiveData<Profile> = _editProfile.asLiveData()
    val schoolList: LiveData<List<String>> = _schoolList.asLiveData()
    val warningUserToSave: LiveData<Boolean> = _warningUserToSave.asLiveData()
    val editedAvatar: LiveData<String> = _editedAvatar.asLiveData()
    val editedSexIndex: LiveData<Int> = _editedSexIndex.asLiveData()
    val editedBirthday: LiveData<String> = _editedBirthday.asLiveData()
    val editedHeightIndex: LiveData<Int> = _editedHeightIndex.asLiveData()
    val editedWeightIndex: LiveData<Int> = _editedWeightIndex.asLiveData()
    val editedFatherVisionIndex: LiveData<Int> = _editedFatherVisionIndex.asLiveData()
    val editedMotherVisionIndex: LiveData<Int> = _editedMotherVisionIndex.asLiveData()
    val editedLatestVTDate: LiveData<String> = _editedLatestVTDate.asLiveData()
    val editedRightVisionIndex: LiveData<Int> = _editedRightVisionIndex.asLiveData()
    val editedRightAstigmatismIndex: LiveData<Int> = _editedRightAstigmatismIndex.asLiveData()
    val editedLeftVisionIndex: LiveData<Int> = _editedLeftVisionIndex.asLiveData()
    val editedLeftAstigmatismIndex: LiveData<Int> = _editedLeftAstigmatismIndex.asLiveData()
    val editedRegion: LiveData<String> = _editedRegion.asLiveData()
    val editedSchool: LiveData<String> = _editedSchool.asLiveData()

    val createSuccess: LiveData<Boolean> = _createSuccess.asLiveData()
    val updateSuccess: LiveData<Boolean> = _updateSuccess.asLiveData()

    init {
        // Provinces are loaded once, when the view model is created, and delivered asynchronously
        // through provinces.
        launchTask {
            val provinces = profileRepo.loadProvinceCitySchoolMap()
            _provinces.value = provinces
        }
    }

    fun createProfile(
        name: String, birthday: String, region: String, school: String? = null, avatar: String? = null, sexIndex: String,
        heightIndex: Int? = null, weightIndex: Int? = null, fatherVisionIndex: Int? = null,
        motherVisionIndex: Int? = null, latestDate: String? = null, rightVisionIndex: Int? = null,
        rightAstigmatismIndex: Int? = null, leftVisionIndex: Int? = null, leftAstigmatismIndex: Int? = null
    ) = launchTask {
        // If validation fails, nothing is sent to the repository and createSuccess is not set. The
        // error LiveData already shows why.
        if (!isValidInputs(name, birthday, region, sexIndex))
            return@launchTask
        // Here sexIndex is the chosen label text, not a number, and it is converted to the stored
        // gender code.
        val gender = sexChange(sexIndex)
        // Indices are turned into values only when given. For example, heightIndex 90 gives 170f
        // and weightIndex 20 gives 50f. An index outside the list throws
        // IndexOutOfBoundsException.
        val height = heightIndex?.let { heightValues[it].toFloat() }
        val weight = weightIndex?.let { weightValues[it].toFloat() }
        val rightVision = rightVisionIndex?.let { visionValues[it] }
        // An astigmatism index selects an AEyeAstigmatism constant by position, and that
        // constant's defaultValue is what gets saved. Vision indices likewise pick an AEyeLevel
        // vision value.
        val rightAstigmatism = rightAstigmatismIndex?.let { AEyeAstigmatism.values()[it].defaultValue }
        val leftVision = leftVisionIndex?.let { visionValues[it] }
        val leftAstigmatism = leftAstigmatismIndex?.let { AEyeAstigmatism.values()[it].defaultValue }

        // Father and mother vision indices are passed through unchanged rather than converted like
        // the other fields.
        profileRepo.createProfile(
            name, birthday, region, school,
            avatar, gender, height, weight,
            fatherVisionIndex, motherVisionIndex, latestDate,
            rightVision, rightAstigmatism, leftVision, leftAstigmatism

        )
        _createSuccess.value = true
    }

    fun updateProfile(
        name: String, birthday: String, region: String, school: String, avatar: String? = null, sexIndex: String,
        heightIndex: Int? = null, weightIndex: Int? = null, fatherVisionIndex: Int? = null,
        motherVisionIndex: Int? = null, latestDate: String? = null
    ) = launchTask {
        // Throws AppError.NoProfileToEdit when no profile has been loaded. This check runs before
        // validation, so missing input never hides that error.
        val id = editProfile.value?.id ?: throw AppError.NoProfileToEdit
        if (!isValidInputs(name, birthday, region, sexIndex))
            return@launchTask
        val gender = sexChange(sexIndex)
        val height = heightIndex?.let { heightValues[it].toFloat() }
        val weight = weightIndex?.let { weightValues[it].toFloat() }

        // Unlike createProfile, no eye vision or astigmatism values are sent here.
        profileRepo.updateProfile(
            id, name, birthday, region, school,
            avatar, gender, height, weight,
            fatherVisionIndex, motherVisionIndex, latestDate
        )
        _updateSuccess.value = true
    }

    fun loadEditProfile(profileId: Long) = launchTask {
        val profile = profileRepo.getProfileById(profileId)
        // Fails with a NullPointerException when the repository finds no profile for the id.
        _editProfile.value = profile!!
    }

    fun onBackPressed() {
        // The warning is true only if an avatar was uploaded or a sex was picked. Because
        // editSexIndex also fills editedAvatar, picking a sex alone is enough.
        _warningUserToSave.value = (editedAvatar.value != null ||
                editedSexIndex.value != null)
    }

    private fun sexChange(str: String): Int {
        // Matches the label against the localized male and female strings, giving 1 or 2. Any
        // other text, including an empty string, gives 0.
        return when (str) {
            Utils.context.getString(R.string.sex_male) -> 1
            Utils.context.getString(R.string.sex_female) -> 2
            else -> 0
        }
    }

    fun editAvatar(avatarUri: Uri) = launchTask {
        // Uploads the image, then stores the full URL built from the repository's result.
        val uploadedAvatar = profileRepo.uploadAvatar(avatarUri)
        _editedAvatar.value = avatarUrl(uploadedAvatar)
    }

    fun editSexIndex(index: Int) {
        _editedSexIndex.value = index
        // Copies the current avatar into editedAvatar: the edited one, else the loaded profile's,
        // else an empty string. After this call editedAvatar is never null.
        _editedAvatar.value = editedAvatar.value
            ?: editProfile.value?.avatar
            ?: ""
    }

    fun editLatestVTDate(date: String) {
        _editedLatestVTDate.value = date
    }

    fun editBirthday(birthday: String) {
        _editedBirthday.value = birthday
    }

    fun editRegion(province: String, city: String) {
        // When province and city are equal, only the city is stored. For example, a province and
        // city both named X give "X", while a province A and city B give "A-B".
        if (city == province)
            _editedRegion.value = city
        else
            _editedRegion.value = "$province-$city"

        // The school and its list are cleared before reloading, so a school from the previous city
        // cannot stay selected.
        _editedSchool.value = ""
        _schoolList.value = listOf()

        // load school list
        loadSchoolListForCity(city)
    }

    fun loadSchoolListForCity(city: String) = launchTask {
        val newList = profileRepo.loadSchoolList(city)
        // School names keep the repository's order, with one fixed extra entry always appended
        // last.
        _schoolList.value = newList.map { s -> s.name } + "其他"
    }

    fun editSchool(school: String) {
        _editedSchool.value = school
    }

    fun editHeightIndex(index: Int) {
        _editedHeightIndex.value = index
    }

    fun editWeightIndex(index: Int) {
        _editedWeightIndex.value = index
    }

    fun editFatherVisionIndex(index: Int) {
        _editedFatherVisionIndex.value = index
    }

    fun editMotherVisionIndex(index: Int) {
        _editedMotherVisionIndex.value = index
    }

    fun editRightVisionIndex(index: Int) {
        _editedRightVisionIndex.value = index
    }

    fun editRightAstigmatismIndex(index: Int) {
        _editedRightAstigmatismIndex.value = index
    }

    fun editLeftVisionIndex(index: Int) {
        _editedLeftVisionIndex.value = index
    }

    fun editLeftAstigmatismIndex(index: Int) {
        _editedLeftAstigmatismIndex.value = index
    }

    private fun isValidInputs(
        name: String,
        birthday: String,
        region: String,
        sex: String
    ): Boolean {
        // The && operators stop at the first invalid field. For example, with an empty name, the
        // birthday, region and sex errors are not refreshed and keep their earlier text.
        return isValidName(name) && isValidBrithday(birthday) && isValidRegion(region) &&
                isValidSex(sex)
    }

    private fun isValidName(name: String): Boolean {
        // A name is valid when it has between 1 and 9 characters. An empty name and an overlong
        // name get different messages.
        val validate = name.length in 1..9
        _nameError.value = if (validate) {
            ""
        } else {
            if (name.isNotEmpty())
                "姓名最长15个字"
            else
                "姓名不能为空"
        }
        return validate
    }

    private fun isValidBrithday(birthday: String): Boolean {
        // Only emptiness is checked. The date's format is not validated.
        val validate = birthday.isNotEmpty()
        _birthdayError.value = if (validate) {
            ""
        } else {
            "出生日期不能为空"
        }
        return validate
    }

    private fun isValidRegion(region: String): Boolean {
        val validate = region.isNotEmpty()
        _regionError.value = if (validate) {
            ""
        } else {
            "地区不能为空"
        }
        return validate
    }

    private fun isValidSex(sex: String): Boolean {
        val validate = sex.isNotEmpty()
        _sexError.value = if (validate) {
            ""
        } else {
            "请选择性别"
        }
        return validate
    }

    private fun isValidSchool(school: String): Boolean {
        val validate = school.isNotEmpty()
        _schoolError.value = if (validate) {
            ""
        } else {
            "学校不能为空"
        }
        return validate
    }

    fun tryLoadSchoolListByAddress(address: String) = launchTask {
        // Fetches the province map again instead of reading the cached provinces. The address must
        // exactly equal a province name, and it is then used as the city for the school lookup,
        // which starts its own task.
        val provinces = profileRepo.loadProvinceCitySchoolMap()
        val provinceNames = provinces.map { province -> province.name }
        if (provinceNames.contains(address)) {
            loadSchoolListForCity(address)
        }
    }
}
