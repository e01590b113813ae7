/*
 * Room database holding the four cached entity tables at schema version 3, with the schema
 * exported and AppTypeConverters mapping column types; apiCacheDAO gives all access.
 */
package com.syrirex.repo.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.syrirex.repo.data.entities.Profile
import com.syrirex.repo.data.entities.School
import com.syrirex.repo.data.entities.SuggestionItem
import com.syrirex.repo.data.entities.VTHistory

@Database(
    entities = [
        Profile::class,
        VTHistory::class,
        SuggestionItem::class,
        School::class
    ],
    version = 3,
    exportSchema = true
)
@TypeConverters(AppTypeConverters::class)
abstract class ApiCacheDB : RoomDatabase() {

    abstract fun apiCacheDAO(): ApiCacheDAO
}
