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
        // For example, with hashes h, c and n for id, city and name, this gives (h*31+c)*31+n.
        // Overflow wraps.
        return (id.hashCode() * 31 + city.hashCode()) * 31 + name.hashCode()
    }
}
