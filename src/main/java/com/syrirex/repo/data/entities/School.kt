package com.syrirex.repo.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Room keys rows by the UUID id.
 */
@Entity
data class School(
    @PrimaryKey
    val id: UUID,
    val city: String,
    val name: String,
) {
    // Schools are equal by city and name, regardless of id
    override fun equals(other: Any?): Boolean {
        if (other != null && other is School) {
            if (other.name == name && other.city == city) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // Like equals, the id is left out: with hashes c and n for city and name, this gives c*31+n.
        // Overflow wraps.
        return city.hashCode() * 31 + name.hashCode()
    }
}
