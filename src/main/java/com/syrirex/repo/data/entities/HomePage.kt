/*
 * A Room entity holding one row for the home screen: a person's profile, each eye's vision and
 * astigmatism values, and the latest test's date, level and report, keyed by id with recordId
 * alongside. The data class defaults for equals and hashCode are replaced by hand-written field
 * lists. Adding or removing a field therefore means updating both methods by hand, or the new
 * field silently takes no part in them.
 */
package com.syrirex.repo.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.syrirex.repo.data.model.AEyeVisionLevel
import com.lorretec.api.model.ApiSex
import com.lorretec.api.model.ApiVision
import com.lorretec.api.model.RespAEyeReport
import java.util.Date

/**
 * 首页数据, 最新的用户和上次测试数据
 */
@Entity
data class HomePage(
    @PrimaryKey var id: Long,
    var recordId: Long,
    var name: String,
    var birthday: Date,
    var address: String,
    var school: String,

    // extra maybe null
    var NO: String? = null,
    var avatar: String? = null,
    var sex: ApiSex = ApiSex.UNKNOWN,

    var height: Float? = null,
    var weight: Float? = null,

    var fatherVision: ApiVision? = null,
    var motherVision: ApiVision? = null,

    var rightEyeVisionValue: Float? = null,
    var rightEyeAstigmatismValue: Float? = null,
    var leftEyeVisionValue: Float? = null,
    var leftEyeAstigmatismValue: Float? = null,

    var latestVTDate: Date? = null,
    var province: String? = null,
    var city: String? = null,
    var latestVTLevel: AEyeVisionLevel? = null,
    var updateAt: Date? = null,
    var createdAt: Date? = null,
    var report: RespAEyeReport? = null
) {

    // latestVTLevel and report are not compared
    override fun equals(other: Any?): Boolean {
        // The is check smart-casts other to HomePage for the comparisons below. A null or an
        // object of another type falls through to return false.
        if (other != null && other is HomePage) {
            // Every listed field must match. Nullable fields compare with ==, so two nulls count
            // as equal, and the Date fields compare by their millisecond value.
            if (other.id == id && other.NO == NO && other.name == name
                && other.avatar == avatar && other.sex == sex
                && other.birthday == birthday && other.height == height
                && other.weight == weight && other.address == address
                && other.fatherVision == fatherVision && other.motherVision == motherVision
                && other.province == province && other.city == city
                && other.school == school
                && other.rightEyeAstigmatismValue == rightEyeAstigmatismValue
                && other.rightEyeVisionValue == rightEyeVisionValue
                && other.leftEyeAstigmatismValue == leftEyeAstigmatismValue
                && other.leftEyeVisionValue == leftEyeVisionValue
                && other.latestVTDate == latestVTDate
                && other.updateAt == updateAt && other.createdAt == createdAt
                && other.recordId == recordId
            ) {
                return true
            }
        }
        return false
    }

    // latestVTLevel is not hashed
    override fun hashCode(): Int {
        // Folds each field in with the usual multiply-by-31 scheme, and a null field adds 0. For
        // example, starting from id 1 with NO null gives 1*31+0 = 31. Then name "a" (hash 97)
        // gives 31*31+97 = 1058. Int overflow on long chains wraps silently, which is harmless for
        // hashing.
        var result = id.hashCode()
        result = result * 31 + (NO?.hashCode() ?: 0)
        result = result * 31 + name.hashCode()
        result = result * 31 + (avatar?.hashCode() ?: 0)
        result = result * 31 + sex.hashCode()
        result = result * 31 + birthday.hashCode()
        result = result * 31 + (height?.hashCode() ?: 0)
        result = result * 31 + (weight?.hashCode() ?: 0)
        result = result * 31 + (fatherVision?.hashCode() ?: 0)
        result = result * 31 + (motherVision?.hashCode() ?: 0)
        result = result * 31 + (rightEyeVisionValue?.hashCode() ?: 0)
        result = result * 31 + (rightEyeAstigmatismValue?.hashCode() ?: 0)
        result = result * 31 + (leftEyeVisionValue?.hashCode() ?: 0)
        result = result * 31 + (leftEyeAstigmatismValue?.hashCode() ?: 0)
        result = result * 31 + (latestVTDate?.hashCode() ?: 0)
        result = result * 31 + address.hashCode()
        result = result * 31 + (updateAt?.hashCode() ?: 0)
        result = result * 31 + (createdAt?.hashCode() ?: 0)
        result = result * 31 + (report?.hashCode() ?: 0)
        result = result * 31 + (province?.hashCode() ?: 0)
        result = result * 31 + (city?.hashCode() ?: 0)
        // school and address are non-null Strings, so their hashes are used without a null
        // fallback.
        result = result * 31 + school.hashCode()
        result = result * 31 + recordId.hashCode()
        return result
    }
}
