package com.syrirex.common

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value kept in the app's SharedPreferences under [name]. It is read and written on each access, so
 * it can be declared before the context is ready.
 */
class Preference<T>(private val context: Context?, private val name: String, private val default: T) :
    ReadWriteProperty<Any?, T> {

    private val preferences get() = context!!.getSharedPreferences("preference", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(preferences) {
        when (default) {
            is Int -> getInt(name, default)
            is Boolean -> getBoolean(name, default)
            else -> getString(name, default as String?)
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = with(preferences.edit()) {
        when (value) {
            is Int -> putInt(name, value)
            is Boolean -> putBoolean(name, value)
            else -> putString(name, value as String?)
        }
    }.apply()
}
