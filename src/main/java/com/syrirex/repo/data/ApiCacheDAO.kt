/*
 * Caches server responses about profiles, vision-test histories, suggestion items and schools in
 * Room, and serves them back as lists, LiveData or paged sources. The transactional cache methods
 * turn response objects into entities, compare them with stored rows, and route them to the plain
 * insert, update and delete methods. cacheUserProfiles runs a full profile sync: it deletes
 * profiles missing from the response, then calls the RespProfile overload of cacheProfile, which
 * builds an entity and hands it to the Profile overload. cacheProfileReport later attaches a
 * report to a stored profile, along with the vision values, date and level taken from it, and
 * cacheProfile keeps the report and level on later syncs.
 */
package com.syrirex.repo.data

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.syrirex.common.fromShortDate
import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.entities.School
import com.syrirex.repo.data.entities.SuggestionItem
import com.syrirex.repo.data.entities.VTHistory
import com.syrirex.repo.data.model.AEyeVisionLevel
import com.lorretec.api.api.RespGetVTHistory
import com.lorretec.api.model.ApiSex
import com.lorretec.api.model.ApiVision
import com.lorretec.api.model.RespAEyeReport
import com.lorretec.api.model.RespMineInfoRecommend
import com.lorretec.api.model.RespProfile
import com.lorretec.api.model.RespSchool

import java.util.Calendar
import java.util.Date
import java.util.UUID

import timber.log.Timber

@Dao
interface ApiCacheDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addSchools(schools: List<School>)

    @Delete
    fun deleteSchools(schools: List<School>)

    @Update
    fun updateSchool(school: School)

    @Query("select * from School where city = :city")
    fun getSchoolListByCity(city: String): List<School>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addVTHistory(history: VTHistory)

    @Delete
    fun deleteSuggestionItems(items: List<SuggestionItem>)

    /**
     * Replaces cached suggestions one price at a time. Stored rows whose price matches a group in
     * the response are deleted, and the group is inserted again with fresh random ids. Rows at
     * prices missing from the response stay, and an empty list changes nothing.
     */
    @Transaction
    fun cacheSuggestionItems(respItems: List<RespMineInfoRecommend>) {
        if (respItems.isEmpty()){
            return
        }
        // Groups the items by price, so two items at 9.9 and one at 19.9 give two groups and two
        // delete-then-insert passes.
        val map = mutableMapOf<Float, MutableList<RespMineInfoRecommend>>()
        respItems.forEach {
            map.getOrPut(it.price) { mutableListOf() }.add(it)
        }
        map.forEach { (price, items) ->
            val oldItems = getSuggestionItemsByKey(price)
            deleteSuggestionItems(oldItems)
            items.forEach {
                addSuggestionItem(
                    SuggestionItem(
                        id = UUID.randomUUID(),
                        price = it.price,
                        link = it.link,
                        imageUrl = it.imageURL
                    )
                )
            }
        }
    }

    @Query("select * from VTHistory")
    fun getVTHistories(): List<VTHistory>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addSuggestionItem(item: SuggestionItem)

    @Update
    fun updateSuggestionItem(item: SuggestionItem)

    @Query("select count(*) from VTHistory where profileId = :profileId")
    fun getVTHistoryCount(profileId: Long): Int

    /**
     * Newest first, for paged display of one profile's history; Room invalidates the source when
     * VTHistory changes.
     */
    @Query("select * from VTHistory where profileId = :profileId order by date desc")
    fun getVTHistoryDataSource(
        profileId: Long
    ): DataSource.Factory<Int, VTHistory>

    /**
     * Matches the profile and the exact timestamp; cacheVTHistories uses this to skip dates that
     * are already stored.
     */
    @Query("select * from VTHistory where profileId = :profileId and date = :date limit 1")
    fun getVTHistory(
        profileId: Long,
        date: Date
    ): VTHistory?

    @Query("select * from SuggestionItem where price = :price")
    fun getSuggestionItemsByKey(price: Float): List<SuggestionItem>

    @Query("select * from SuggestionItem")
    fun getSuggestionItemsData(): LiveData<List<SuggestionItem>>

    @Query("select * from SuggestionItem")
    fun getSuggestionItems(): List<SuggestionItem>

    /**
     * Inserts only the histories whose date is not yet stored for the profile. Existing rows are
     * never updated, and rows missing from the response are not deleted.
     */
    @Transaction
    fun cacheVTHistories(profileId: Long, histories: List<RespGetVTHistory.History>) {
        Timber.d("cache vt_histories for profile($profileId)")

        for (history in histories.sortedWith(Comparator { o1, o2 ->
            o2.vtDate.compareTo(o1.vtDate)
        })) {
            // vtDate is in seconds, so 1,600,000,000 becomes 1,600,000,000,000 ms, which must
            // equal the stored date for the duplicate check to hit.
            val date = Date(history.vtDate * 1000)
            val vtHistory = getVTHistory(profileId, date)
            if (vtHistory == null) {
                val newVTHistory = VTHistory(
                    id = UUID.randomUUID(),
                    profileId = profileId,
                    lEyeVision = history.leftEyeVision,
                    rEyeVision = history.rightEyeVision,
                    date = date
                )
                Timber.d("add: $newVTHistory")
                addVTHistory(newVTHistory)
            }
        }
    }

    /**
     * Reads only the report column, which is rebuilt through the database's type converters and
     * emitted again whenever Profile changes.
     */
    @Query("select report from Profile where id = :profileId limit 1")
    fun getProfileReportData(profileId: Long): LiveData<RespAEyeReport>

    @Delete
    fun deleteProfile(profile: Profile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addProfile(profile: Profile)

    @Query("select exists(select * from Profile where id = :id)")
    fun hasProfile(id: Long): Boolean

    /**
     * cacheUserProfiles uses this to find cached profiles that the server no longer returns.
     */
    @Query("select * from Profile where id not in(:ids)")
    fun getProfilesNot(ids: List<Long>): List<Profile>

    @Query("select * from Profile where id = :id limit 1")
    fun getProfile(id: Long): Profile?

    @Query("select * from Profile where id = :id limit 1")
    fun getProfileData(id: Long): LiveData<Profile>

    @Query("select * from Profile order by id desc")
    fun getProfileListData(): LiveData<List<Profile>>

    @Query("select * from Profile order by id desc")
    fun getProfileList(): List<Profile>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateProfile(tempProfile: Profile)

    @Transaction
    fun cacheProfile(result: RespProfile) {
        Timber.d("cache profile: ${result.id} ${result.name}")

        var city: String? = null
        var schoolName: String? = null

        result.address?.let {
            // Only an address with exactly one '-' fills city and schoolName. "Province-City" gives
            // the city, while "A-B-C" or "Town" leaves both null.
            val addressInfo = result.address!!.split('-')
            if (addressInfo.size == 2) {
                city = addressInfo[1]
                schoolName = addressInfo[1]
            }
        }


        // Any throw while building or storing the entity is printed here, and the profile stays as
        // it was. One example is a sex or vision number at or beyond its enum's values().size.
        try {
            cacheProfile(
                Profile(
                    id = result.id,
                    recordId = result.record_id,
                    name = result.name,
                    birthday = result.birthday.fromShortDate(),
                    address = result.address ?:"",
                    school = result.school ?: "",
                    NO = result.identity,
                    avatar = result.avatar,
                    sex = result.sex?.let { ApiSex.values()[it] } ?: ApiSex.UNKNOWN,
                    height = result.height,
                    weight = result.weight,
                    fatherVision = result.fatherVision?.let {
                        // The response number is used as an ApiVision ordinal; null stays null
                        // rather than getting a default as sex does.
                        ApiVision.values()[it]
                    },
                    motherVision = result.motherVision?.let {
                        ApiVision.values()[it]
                    },
                    rightEyeVisionValue = result.rightEyeVision,
                    rightEyeAstigmatismValue = result.rightAstigmatism,
                    leftEyeVisionValue = result.leftEyeVision,
                    leftEyeAstigmatismValue = result.leftAstigmatism,
                    latestVTDate = result.latestVTDate?.fromShortDate(),
                    city = city,
                )
            )
        }catch (t: Throwable){
            t.printStackTrace()
        }
    }

    /**
     * Inserts when the id is new; otherwise the profiles are compared with equals, and an update
     * is written only when they differ.
     */
    @Transaction
    fun cacheProfile(newProfile: Profile) {
        val oldProfile = getProfile(newProfile.id)
        if (oldProfile == null) {
            Timber.d("add: $newProfile")
            addProfile(newProfile)
        } else {
            if (oldProfile != newProfile) {
                // Only cacheProfileReport sets the report and level, so copying the cached values
                // into newProfile stops a profile sync from dropping them.
                if (oldProfile.report != null) newProfile.report = oldProfile.report
                if (oldProfile.latestVTLevel != null) newProfile.latestVTLevel = oldProfile.latestVTLevel

                Timber.d("update: $newProfile")
                updateProfile(newProfile)
            } else {
                Timber.d("ignore: $newProfile")
            }
        }
    }

    @Transaction
    fun cacheProfileReport(profileId: Long, report: RespAEyeReport) {
        // Nothing happens when no profile with this id is cached.
        val profile = getProfile(profileId)
        profile?.let {
            Timber.d("cache report for profile($profileId)\nold = ${profile.report}\nnew = $report")
            profile.report = report
            // A null apiVersion reads the older vision block, and any other version, including
            // "0", reads v1Vision. Strings that cannot be parsed become null values.
            if (report.apiVersion == null) {
                profile.leftEyeVisionValue = report.vision?.leftVision?.toFloatOrNull()
                profile.rightEyeVisionValue = report.vision?.rightVision?.toFloatOrNull()
            }else{
                profile.leftEyeVisionValue = report.v1Vision.leftVision.toFloatOrNull()
                profile.rightEyeVisionValue = report.v1Vision.rightVision.toFloatOrNull()
            }

            // Versions null and "0" take the dashboard date, which is null when there is no
            // dashboard. Versions "1" and "2" take v1Vision's time. Any other version throws
            // IllegalStateException, which aborts the transaction and leaves the profile
            // unchanged.
            val evaluationDate = when {
                report.apiVersion == null || report.apiVersion == "0" -> report.dashboard?.let {
                    // old api
                    Date(it.date * 1000)
                }
                // Seconds become milliseconds, then hour, minute and second are zeroed in the
                // default time zone, so 14:35:20 becomes 00:00:00 of the same day.
                report.apiVersion == "1" || report.apiVersion == "2" -> Date((report.v1Vision.evaluationTime * 1000)).apply {
                    val calendar = Calendar.getInstance()
                    calendar.time = this
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    time = calendar.timeInMillis
                }
                else ->{
                    error("cache report error, try to get the evaluation time from report error, Not Supported api version: ${report.apiVersion}")
                }
            }

            // The latest date only moves forward, and an older report leaves it unchanged. The
            // level below is replaced by every report and becomes null when the report has no
            // dashboard.
            evaluationDate?.let { date ->
                if (profile.latestVTDate == null || date.after(profile.latestVTDate)) {
                    Timber.d("set profile(${profile.id}) latest vt date: $date")
                    profile.latestVTDate = date
                }
            }
            //  vision evaluation level
            profile.latestVTLevel = report.dashboard?.let { AEyeVisionLevel.get(it.level) }

            Timber.d("update: $profile")
            updateProfile(profile)
        }
    }

    /**
     * Syncs one city's schools by name. Names found only in the cache are deleted, names found
     * only in the response are inserted with new random ids, and names in both keep their existing
     * rows.
     */
    @Transaction
    fun cacheSchools(city: String, result: List<RespSchool>) {
        val schoolsOld = getSchoolListByCity(city)
        val schoolsNew = result.map { School(id = UUID.randomUUID(), city = city, name = it.school) }

        // delete old schools
        deleteSchools(schoolsOld.filter { old -> schoolsNew.none { new -> old.name == new.name } })

        // add new schools
        addSchools(schoolsNew.filter { new -> schoolsOld.none { old -> old.name == new.name } })

        // update schools
        schoolsOld.filter { old ->
            schoolsNew.any { new ->
                old.name == new.name
            }
        }.forEach { old ->
            schoolsOld.single { it.name == old.name }.let { found ->
                if (found != old){
                    updateSchool(old)
                }
            }
        }
    }

    /**
     * Runs in one transaction: cached profiles whose ids are missing from the response are deleted
     * first, then each response profile is added or updated. A profile that fails to convert is
     * skipped without stopping the others.
     */
    @Transaction
    fun cacheUserProfiles(respProfiles: List<RespProfile>) {
        Timber.d("cache profiles ${respProfiles.map { it.id to it.name }}")

        // delete old profiles
        getProfilesNot(ids = respProfiles.map { it.id }).forEach { profile ->
            Timber.d("delete: $profile")
            deleteProfile(profile)
        }

        // add or update
        respProfiles.forEach { respProfile ->
            cacheProfile(respProfile)
        }
    }
}
