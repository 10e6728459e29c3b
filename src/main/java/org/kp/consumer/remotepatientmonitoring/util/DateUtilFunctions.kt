/*
 * Top-level functions that let callers use the Date and String extensions from DateUtil.kt as
 * ordinary functions taking the value as their first argument. Each one calls the matching
 * extension and returns its result unchanged, so rounding, zones and patterns are decided there.
 */
package org.kp.consumer.remotepatientmonitoring.util

import java.util.Date
import java.util.TimeZone

// The date helpers that callers use as plain functions; each hands on to its form in DateUtil.kt.

fun addDays(date: Date, days: Int): Date = date.addDays(days)

fun addWeeks(date: Date, weeks: Int): Date = date.addWeeks(weeks)

fun addMonths(date: Date, months: Int): Date = date.addMonths(months)

fun addYears(date: Date, years: Int): Date = date.addYears(years)

fun toMillis(date: Date): Long = date.toMillis()

fun toLocalTimeinMillis(date: Date): Long = date.toLocalTimeinMillis()

fun weekStartDate(date: Date, dayOfWeek: Int): Date = date.weekStartDate(dayOfWeek)

fun weekEndDate(date: Date, dayOfWeek: Int): Date = date.weekEndDate(dayOfWeek)

fun day(date: Date): Int = date.day()

fun hour24(date: Date): Int = date.hour24()

fun minute(date: Date): Int = date.minute()

fun dayOfWeekStartSunday(date: Date): Int = date.dayOfWeekStartSunday()

fun formatToYYYYMMDDTHHMMSS(date: Date): String = date.formatToYYYYMMDDTHHMMSS()

fun formatToYYYYMMDDTHHMMSSSSSZ(date: Date): String = date.formatToYYYYMMDDTHHMMSSSSSZ()

/**
 * Returns null rather than throwing when the text cannot be read with the pattern, because the
 * extension it calls returns Date?.
 */
fun utcToLocalDate(text: String, format: String): Date? = text.utcToLocalDate(format)

fun toDate(text: String, format: String): Date? = text.toDate(format)

/**
 * getBeginningOfDay is called on the receiver Date, so the property recomputes on every read.
 */
val Date.beginningOfDay: Date
    get() = getBeginningOfDay()

/**
 * The same wall-clock time in UTC, so that formatting it in the device's zone shows UTC time.
 */
fun getUtcDate(date: Date): Date = Date(date.time - TimeZone.getDefault().getOffset(date.time))
