/*
 * Checks the local cache database as built through Koin's storageModule, on a plain Application so
 * the app's own startup does not run. Each test calls dao() once, which starts Koin, and tearDown
 * stops it; every DAO call goes through io, off the main thread. The tests cover migrating a
 * hand-written version 1 database, caching server profiles and histories, and hashing of rows that
 * differ only by id.
 */
package com.syrirex.repo.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.lorretec.api.api.RespGetVTHistory
import com.lorretec.api.model.ApiSex
import com.lorretec.api.model.RespProfile
import com.syrirex.di.storageModule
import com.syrirex.repo.data.entities.School
import com.syrirex.repo.data.entities.SuggestionItem
import com.syrirex.repo.data.entities.VTHistory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** C3: the local cache, built as storageModule builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiCacheDBTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * startKoin fails if Koin is already running, so this is called once per test and tearDown
     * stops Koin after it.
     */
    private fun dao(): ApiCacheDAO =
        startKoin { androidContext(app); modules(storageModule) }.koin.get()

    // Room refuses queries on the main thread, which a Robolectric test runs on.
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    @After
    fun tearDown() {
        // Stopping Koin lets the next test's dao() start it again.
        stopKoin()
    }

    @Test
    fun version1DatabaseUpgradesThroughBothMigrationsAndKeepsItsRows() {
        // The databases directory may not exist before anything opens a database, so it is created
        // first.
        val file = app.getDatabasePath("persist.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Profile (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `birthday` INTEGER NOT NULL, `address` TEXT, `NO` TEXT, `avatar` TEXT, `sex` TEXT NOT NULL, `height` REAL, `weight` REAL, `fatherVision` TEXT, `motherVision` TEXT, `rightEyeVisionValue` REAL, `rightEyeAstigmatismValue` REAL, `leftEyeVisionValue` REAL, `leftEyeAstigmatismValue` REAL, `latestVTDate` INTEGER, `latestVTLevel` TEXT, `updateAt` INTEGER, `createdAt` INTEGER, `report` BLOB, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE VTHistory (`id` TEXT NOT NULL, `profileId` INTEGER NOT NULL, `lEyeVision` REAL NOT NULL, `rEyeVision` REAL NOT NULL, `date` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE SuggestionItem (`id` TEXT NOT NULL, `price` REAL NOT NULL, `link` TEXT, `imageUrl` TEXT, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE UserInfo (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("INSERT INTO Profile (id, name, birthday, address, sex, leftEyeVisionValue) VALUES (7, '小明', 0, NULL, 'MALE', 4.8)")
            db.execSQL("INSERT INTO VTHistory VALUES ('00000000-0000-0000-0000-000000000001', 7, 4.8, 4.9, 1000)")
            // Setting user_version to 1 makes Room run its migrations from 1 up to the current
            // version when it first opens the file.
            db.version = 1
        }

        val dao = dao()
        // Room opens and migrates the file lazily, here on this first query.
        val profile = io { dao.getProfile(7) }!!
        assertEquals("小明", profile.name)
        assertEquals(ApiSex.MALE, profile.sex)
        assertEquals(4.8f, profile.leftEyeVisionValue)
        // After migration the v1 row's NULL address reads as "", school reads as "", and city
        // stays null.
        assertEquals("", profile.address)
        assertEquals("", profile.school)
        assertNull(profile.city)
        assertEquals(1, io { dao.getVTHistoryCount(7) })
        // The School table comes only from the migrations and holds no rows.
        assertTrue(io { dao.getSchoolListByCity("杭州") }.isEmpty())
    }

    @Test
    fun cachedProfilesFollowTheServerListAndMapItsFields() {
        val dao = dao()
        // Positional arguments; the assertions below pin which of them lands in which cached
        // field.
        fun resp(id: Long, address: String?) = RespProfile(
            id, "孩子$id", "2015-06-01", null, null, "2020-01-02", 4.9f, null, 5.0f, 0.5f, 1.0f, 1, 2, "330100", 0, 1,
            null, address, null, "2019-01-01", "2019-01-01", 100 + id
        )
        io { dao.cacheUserProfiles(listOf(resp(1, "浙江-杭州"), resp(2, null))) }
        // A second list without profile 2 removes it: the cache keeps only the profiles the server
        // last sent.
        io { dao.cacheUserProfiles(listOf(resp(1, "浙江-杭州"))) }

        val profiles = io { dao.getProfileList() }
        assertEquals(listOf(1L), profiles.map { it.id })
        with(profiles[0]) {
            assertEquals(101L, recordId)
            assertEquals("330100", NO)
            assertEquals(ApiSex.FEMALE, sex)
            assertEquals(5.0f, rightEyeVisionValue)
            assertEquals(1.0f, rightEyeAstigmatismValue)
            assertEquals(4.9f, leftEyeVisionValue)
            assertEquals(0.5f, leftEyeAstigmatismValue)
            // The city is the part of the address after "-": "浙江-杭州" gives "杭州".
            assertEquals("杭州", city)
        }
    }

    @Test
    fun vtHistoriesAreStoredOncePerProfileAndTime() {
        val dao = dao()
        // The history time is in seconds: 1_600_000_000 is stored as a Date of 1_600_000_000_000
        // ms.
        val histories = listOf(RespGetVTHistory.History(1_600_000_000, 4.7f, 4.8f))
        io { dao.cacheVTHistories(3, histories) }
        // Caching the same history for the same profile twice keeps one row.
        io { dao.cacheVTHistories(3, histories) }

        val stored = io { dao.getVTHistories() }
        assertEquals(1, stored.size)
        assertEquals(4.7f, stored[0].lEyeVision)
        assertEquals(4.8f, stored[0].rEyeVision)
        assertEquals(1_600_000_000_000L, stored[0].date.time)
    }

    @Test
    fun rowsEqualButForTheirIdsHashAlike() {
        // Two random ids, so the equal hashes below show that each entity leaves its id out of
        // hashCode.
        val (a, b) = UUID.randomUUID() to UUID.randomUUID()
        assertEquals(School(a, "杭州", "一中").hashCode(), School(b, "杭州", "一中").hashCode())
        assertEquals(SuggestionItem(a, 1f, "l", "i").hashCode(), SuggestionItem(b, 1f, "l", "i").hashCode())
        assertEquals(VTHistory(a, 3, 4.8f, 4.9f, Date(1000)).hashCode(), VTHistory(b, 3, 4.8f, 4.9f, Date(1000)).hashCode())
    }
}
