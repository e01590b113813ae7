/*
 * Room entity for a suggested item with price, link and image URL, keyed by a UUID that equality
 * and hashing ignore.
 */
package com.syrirex.repo.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Objects
import java.util.UUID

@Entity
data class SuggestionItem(
        @PrimaryKey
        val id: UUID,
        val price: Float = 0f,
        val link: String? = null,
        val imageUrl: String? = null
) {
    // Compares content only; the id is left out.
    override fun equals(other: Any?): Boolean {
        return other != null
                && other is SuggestionItem
                && this.price == other.price
                && this.link == other.link
                && this.imageUrl == other.imageUrl
    }

    /**
     * Hashes the same three fields that equals compares, so equal items hash alike.
     */
    override fun hashCode(): Int = Objects.hash(price, link, imageUrl)
}
