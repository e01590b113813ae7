/*
 * Defines the Room table row for a person's profile: identity, birth date, address and school are
 * required, while body measurements, parents' and per-eye vision values, the latest vision test
 * date and level, timestamps and an attached report are optional. Equality and hashing are written
 * by hand instead of using the data class defaults, and each one works over its own chosen subset
 * of the properties.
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
 * Every property after school has a default, so a Profile can be built from id, recordId, name,
 * birthday, address and school alone; id is the table's primary key, while recordId is an ordinary
 * column.
 */
@Entity
data class Profile(
    @PrimaryKey
    var id: Long,
    var recordId: Long,

    var name: String,
    var birthday: Date,
    var address: String,
    var school: String,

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

    var report : RespAEyeReport? = null
) {
    // latestVTLevel and report are left out of equality
    override fun equals(other: Any?): Boolean {
        // Any argument that is not a Profile, null included, skips straight to the false result.
        if (other != null && other is Profile) {
            // Each == compares by value with null safety: two null heights match, a null height
            // against 1.2f does not, and the Date fields match when they hold the same instant.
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
                && other.updateAt == updateAt
                && other.createdAt == createdAt && other.recordId == recordId
            ) {
                return true
            }
        }
        return false
    }

    // latestVTLevel is left out of the hash
    override fun hashCode(): Int {
        // Folds each hash in turn as result = 31 * result + h, with null fields giving h = 0 and
        // Int overflow wrapping; for example, an id hash of 5 and a null NO give 31 * 5 + 0 = 155
        // after the second step.
        var result = id.hashCode()
        result = 31 * result + (NO?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + (avatar?.hashCode() ?: 0)
        result = 31 * result + sex.hashCode()
        result = 31 * result + birthday.hashCode()
        result = 31 * result + (height?.hashCode() ?: 0)
        result = 31 * result + (weight?.hashCode() ?: 0)
        result = 31 * result + (fatherVision?.hashCode() ?: 0)
        result = 31 * result + (motherVision?.hashCode() ?: 0)
        result = 31 * result + (rightEyeVisionValue?.hashCode() ?: 0)
        result = 31 * result + (rightEyeAstigmatismValue?.hashCode() ?: 0)
        result = 31 * result + (leftEyeVisionValue?.hashCode() ?: 0)
        result = 31 * result + (leftEyeAstigmatismValue?.hashCode() ?: 0)
        result = 31 * result + (latestVTDate?.hashCode() ?: 0)
        result = 31 * result + address.hashCode()
        result = 31 * result + (updateAt?.hashCode() ?: 0)
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + (report?.hashCode() ?: 0)
        result = 31 * result + (province?.hashCode() ?: 0)
        result = 31 * result + (city?.hashCode() ?: 0)
        result = 31 * result + school.hashCode()
        result = 31 * result + recordId.hashCode()
        // Since each step multiplies the earlier total by 31, reordering the lines above changes
        // the result even though the same fields are used.
        return result
    }
}
