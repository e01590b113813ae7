/*
 * Dagger module that supplies one singleton-scoped Gson, which writes indented JSON and formats
 * dates in DateFormat.LONG style, to whatever its component injects.
 */
package com.syrirex.di

import android.app.Application

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import dagger.Module
import dagger.Provides

import java.text.DateFormat

import javax.inject.Singleton

@Module
class NetModule(val application: Application) {

    //gson
    @Provides
    @Singleton
    fun gson(): Gson {
        return GsonBuilder()
            .setDateFormat(DateFormat.LONG)
            .setPrettyPrinting()
            .create()
    }
}
