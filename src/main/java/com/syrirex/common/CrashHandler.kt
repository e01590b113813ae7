package com.syrirex.common

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.util.Date

/**
 * Writes each uncaught exception to crash/<time>.log in the cache directory, then hands it to the
 * handler that was installed before.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    private lateinit var context: Context
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        this.context = context
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, e: Throwable) {
        val dir = File(context.cacheDir, "crash").apply { mkdirs() }
        PrintWriter(File(dir, "${Date().asPattern("yyyyMMddHHmmss")}.log")).use { e.printStackTrace(it) }
        previous?.uncaughtException(thread, e)
    }

    companion object {
        private val crashHandler by lazy { CrashHandler() }

        fun getInstance() = crashHandler
    }
}
