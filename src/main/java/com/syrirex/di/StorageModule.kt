/*
 * Provides storage singletons through Koin: the Room database, its DAO, and a SharedPreferences
 * file under the "config" qualifier. The DAO is taken from the shared database singleton, so both
 * use one open database. Room applies the migrations in version order when it opens an older
 * database file.
 */
package com.syrirex.di

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.syrirex.repo.data.ApiCacheDB
import org.koin.core.qualifier.named
import org.koin.dsl.module

val storageModule = module {
    single {
        // get() supplies the Context; a file at version 1 is upgraded by running 1→2 and then 2→3.
        Room
            .databaseBuilder(get(), ApiCacheDB::class.java, "persist.db")
            .addMigrations(
                object : Migration(1, 2) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        // Adds the School table and three nullable Profile columns; existing rows
                        // get NULL in the new columns.
                        database.execSQL("CREATE TABLE IF NOT EXISTS School (`id` TEXT NOT NULL, `city` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))")
                        database.execSQL("ALTER TABLE Profile ADD COLUMN `province` TEXT")
                        database.execSQL("ALTER TABLE Profile ADD COLUMN `city` TEXT")
                        database.execSQL("ALTER TABLE Profile ADD COLUMN `school` TEXT")
                    }
                },
                object : Migration(2, 3) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("DROP TABLE IF EXISTS UserInfo")

                        // replace NULL `school` and `address` with "" and rebuild the Profile table with both columns NOT NULL.
                        database.execSQL("UPDATE Profile SET `school` = \"\" WHERE `school` IS NULL")
                        database.execSQL("UPDATE Profile SET `address` = \"\" WHERE `address` IS NULL")
                        // SQLite cannot change a column to NOT NULL, so Profile is renamed,
                        // recreated and refilled, and the old copy is dropped. The NULL updates
                        // above must run first, or the copy fails on school or address.
                        database.execSQL("ALTER TABLE Profile RENAME TO ProfileBack")
                        database.execSQL("CREATE TABLE Profile (`id` INTEGER NOT NULL, `recordId` INTEGER NOT NULL DEFAULT 0, `name` TEXT NOT NULL, `birthday` INTEGER NOT NULL, `address` TEXT NOT NULL, `school` TEXT NOT NULL, `NO` TEXT, `avatar` TEXT, `sex` TEXT NOT NULL, `height` REAL, `weight` REAL, `fatherVision` TEXT, `motherVision` TEXT, `rightEyeVisionValue` REAL, `rightEyeAstigmatismValue` REAL, `leftEyeVisionValue` REAL, `leftEyeAstigmatismValue` REAL, `latestVTDate` INTEGER, `province` TEXT, `city` TEXT, `latestVTLevel` TEXT, `updateAt` INTEGER, `createdAt` INTEGER, `report` BLOB, PRIMARY KEY(`id`))")
                        // recordId is left out of the column list, so every copied row takes its
                        // default of 0.
                        database.execSQL("INSERT INTO Profile(`id`, `name`, `birthday`, `address`, `school`, `NO`, `avatar`, `sex`, `height`, `weight`, `fatherVision`, `motherVision`, `rightEyeVisionValue`, `rightEyeAstigmatismValue`, `leftEyeVisionValue`, `leftEyeAstigmatismValue`, `latestVTDate`, `province`, `city`, `latestVTLevel`, `updateAt`, `createdAt`, `report`) SELECT `id`, `name`, `birthday`, `address`, `school`, `NO`, `avatar`, `sex`, `height`, `weight`, `fatherVision`, `motherVision`, `rightEyeVisionValue`, `rightEyeAstigmatismValue`, `leftEyeVisionValue`, `leftEyeAstigmatismValue`, `latestVTDate`, `province`, `city`, `latestVTLevel`, `updateAt`, `createdAt`, `report` FROM ProfileBack")
                        database.execSQL("DROP TABLE ProfileBack")
                    }
                }
            )
            .build()
    }
    single {
        get<ApiCacheDB>().apiCacheDAO()
    }

    // Callers must ask for this with named("config") to tell it apart from other SharedPreferences
    // bindings.
    single(named("config")) {
        get<Application>().getSharedPreferences("config", Context.MODE_PRIVATE)
    }
}
