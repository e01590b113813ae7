/*
 * Formats and parses dates with SimpleDateFormat using Locale.CHINA and the default time zone. A
 * fresh formatter is built on each call, so no instance is shared between threads.
 */
package com.syrirex.ui.view.datepicker

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Converts between timestamps and "yyyy-MM-dd" (or "yyyy-MM-dd HH:mm" with precise time).
 */
object DateFormatUtils {
    private const val DATE_FORMAT_PATTERN_YMD = "yyyy-MM-dd"
    private const val DATE_FORMAT_PATTERN_YMD_HM = "yyyy-MM-dd HH:mm"

    @JvmStatic
    fun long2Str(timestamp: Long, isPreciseTime: Boolean): String =
        SimpleDateFormat(pattern(isPreciseTime), Locale.CHINA).format(Date(timestamp))

    /**
     * Returns 0 when the text does not parse.
     */
    @JvmStatic
    fun str2Long(dateStr: String, isPreciseTime: Boolean): Long = try {
        // With precise time on, "2024-05-01" lacks the time part, so parsing throws and the result
        // is 0.
        SimpleDateFormat(pattern(isPreciseTime), Locale.CHINA).parse(dateStr)?.time ?: 0L
    } catch (e: ParseException) {
        0L
    }

    private fun pattern(isPreciseTime: Boolean) =
        if (isPreciseTime) DATE_FORMAT_PATTERN_YMD_HM else DATE_FORMAT_PATTERN_YMD
}
