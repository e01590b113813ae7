/*
 * Room entity for one vision record of a profile, holding left and right eye vision values and a
 * date, keyed by a UUID that equality ignores.
 */
package com.syrirex.repo.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import java.util.Objects
import java.util.UUID

@Entity
data class VTHistory(
        @PrimaryKey
        val id: UUID,
        val profileId: Long,
        val lEyeVision: Float,
        val rEyeVision: Float,
        val date: Date
) {
    // Compares content only; the id is left out.
    override fun equals(other: Any?): Boolean {
        return other != null
                && other is VTHistory
                && this.profileId == other.profileId
                && this.lEyeVision == other.lEyeVision
                && this.rEyeVision == other.rEyeVision
                && this.date == other.date
    }

    /**
     * Hashes the same four fields that equals compares, so records equal by content but with
     * different ids hash alike.
     */
    override fun hashCode(): Int = Objects.hash(profileId, lEyeVision, rEyeVision, date)
}
