/*
 * Room column converters: each pair turns a model type into a storable value and back. Enums are
 * stored by name, dates as epoch milliseconds, UUIDs as strings and reports as JSON bytes.
 * Nullable pairs map null to null, while the UUID and ApiSex pairs take non-null values only.
 */
package com.syrirex.repo.data

import androidx.room.TypeConverter
import com.syrirex.repo.data.model.AEyeVisionLevel
import com.google.gson.Gson
import com.lorretec.api.model.ApiSex
import com.lorretec.api.model.ApiVision
import com.lorretec.api.model.RespAEyeReport
import java.util.Date
import java.util.UUID

class AppTypeConverters {
    companion object {
        /**
         * A single Gson instance is shared by both report converters.
         */
        val gson = Gson()
    }

    @TypeConverter
    fun visionLevel2String(visionLevel: AEyeVisionLevel?): String? = visionLevel?.name

    @TypeConverter
    fun string2VisionLevel(string: String?): AEyeVisionLevel? = string?.let { AEyeVisionLevel.valueOf(it) }

    @TypeConverter
    fun uuid2String(uuid: UUID): String = uuid.toString()

    @TypeConverter
    fun string2UUID(string: String): UUID = UUID.fromString(string)

    @TypeConverter
    fun date2Long(date: Date?): Long? = date?.time

    @TypeConverter
    fun long2Date(long: Long?): Date? = long?.let { Date(it) }

    @TypeConverter
    fun apiSex2String(apiSex: ApiSex): String = apiSex.name

    @TypeConverter
    fun string2ApiSex(string: String): ApiSex = ApiSex.valueOf(string)

    @TypeConverter
    fun report2Blob(report: RespAEyeReport?): ByteArray? {
        // Kotlin's toByteArray and String(ByteArray) both default to UTF-8, so the blob decodes
        // back to the same JSON.
        return report?.let { gson.toJson(it).toByteArray() }
    }

    @TypeConverter
    fun blob2Report(blob: ByteArray?): RespAEyeReport? {
        return blob?.let { gson.fromJson(String(it), RespAEyeReport::class.java) }
    }

    @TypeConverter
    fun apiVision2String(apiVision: ApiVision?): String? = apiVision?.name

    @TypeConverter
    fun string2ApiVision(string: String?): ApiVision? = string?.let { ApiVision.valueOf(it) }
}
