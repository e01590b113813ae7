package com.syrirex.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.asPattern(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

/**
 * parse throws ParseException when the text does not match the pattern. Without an offset in the
 * pattern, the default time zone is used.
 */
fun String.toDate(pattern: String): Date = SimpleDateFormat(pattern, Locale.getDefault()).parse(this)

fun String.fromShortDate() = toDate("yyyy-MM-dd")

/**
 * 日期格式为 "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
 */
fun String.fromFullDate() = toDate("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
