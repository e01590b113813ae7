package com.dormetra.update.config

import android.content.Context

object CommitUtils {
    /** The installed app's version name, or null when the package can't be read. */
    fun getVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
