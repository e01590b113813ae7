/*
 * Runs account and cache housekeeping inside withRepoContext. Logout wipes every local cache
 * database table before calling the authenticator. The cache methods measure or delete the
 * internal and external cache directories, picking external directories by SDK level.
 */
package com.syrirex.repo

import android.content.Context
import android.os.Build
import com.syrirex.authenticator.Authenticator
import com.syrirex.common.totalSize
import com.syrirex.common.withRepoContext
import com.syrirex.repo.data.ApiCacheDB

class SettingsRepo(private val authenticator: Authenticator, private val applicationContext: Context, private val db: ApiCacheDB) {

    /**
     * Tables are cleared first; the result is true whenever neither call throws.
     */
    suspend fun logout(): Boolean = withRepoContext {
        db.clearAllTables()
        authenticator.logout()
        true
    }

    suspend fun calcCache(): Long = withRepoContext {
        var totalSize = 0L
        // From N on, only the primary external cache is counted, and a null one adds 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            totalSize += applicationContext.externalCacheDir?.totalSize() ?: 0L
            totalSize += applicationContext.cacheDir.totalSize()
        } else {
            totalSize += applicationContext.cacheDir.totalSize()
            // Below N, KitKat and newer sum every external cache volume, with null entries
            // counting as 0.
            totalSize += if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                applicationContext.externalCacheDirs.map { it?.totalSize() ?: 0L }.sum()
            } else {
                applicationContext.externalCacheDir?.totalSize() ?: 0L
            }
        }
        return@withRepoContext totalSize
    }

    suspend fun clearCache(): Boolean = withRepoContext {
        var status = applicationContext.cacheDir.deleteRecursively()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applicationContext.externalCacheDirs.forEach {
                // A null directory counts as success; because && short-circuits, directories after
                // a failure are not deleted.
                status = (status && (it?.deleteRecursively() ?: true))
            }
        } else {
            if (status) status = applicationContext.externalCacheDir?.deleteRecursively() ?: true
        }
        return@withRepoContext status
    }
}
