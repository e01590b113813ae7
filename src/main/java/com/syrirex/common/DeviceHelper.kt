/*
 * Produces a device identifier: a UUID derived from ANDROID_ID, or, if that is empty, a random
 * UUID held in a Preference-backed property.
 */
package com.syrirex.common

import android.content.Context
import android.provider.Settings
import anet.channel.util.Utils
import java.util.UUID

object DeviceHelper {

    private var uuid: String by Preference(Utils.getAppContext(), "mqtt uuid", "")

    private val context by lazy { Utils.getAppContext() }

    internal val ANDROID_ID by lazy { Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }

    /**
     * Both UUID halves come from one hash. The low half is that hash shifted left 32, so its lower
     * 32 bits are zero.
     */
    private val deviceUuid by lazy { UUID(ANDROID_ID.hashCode().toLong(), ANDROID_ID.hashCode().toLong() shl 32).toString() }

    /**
     * A random UUID is generated only when the stored value is empty; otherwise the stored value
     * is returned.
     */
    private val appUuid by lazy { if (uuid.isEmpty()) uuid = UUID.randomUUID().toString(); uuid }

    fun getUUID(): String = deviceUuid.ifEmpty { appUuid }

}
