/*
 * Adds String extensions for parsing dates and title-casing words. Blank input gives Date(0) or 0L
 * instead of being parsed. Non-blank text that doesn't match the format makes
 * SimpleDateFormat.parse throw ParseException.
 */
@file:JvmName("StringExtensionKt")

package org.kp.consumer.remotepatientmonitoring.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun String.toDate(format: String): Date? =
    if(isBlank()) Date(0L) else SimpleDateFormat(format, Locale.getDefault()).parse(this)

/**
 * Parses in UTC, unlike toDate, which uses the device time zone.
 */
fun String.toLong(format: String): Long {
     return if(isBlank())0L else SimpleDateFormat(format, Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.parse(this)?.time?:0L
}

/**
 * Uppercases only the first character of each space-separated word and leaves the rest unchanged.
 */
fun String.toTitleCase() = split(" ").joinToString(" ", transform = String::capitalize)

fun String.utcToLocalDate(format: String): Date? = if(isBlank()) Date(0L) else SimpleDateFormat(format, Locale.getDefault()).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}.parse(this)
