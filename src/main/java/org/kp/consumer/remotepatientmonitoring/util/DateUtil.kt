/*
 * Each helper copies the Date into a Calendar in the default time zone, changes or reads one
 * field, and returns a new Date or value, so the receiver never changes. Text comes from a
 * SimpleDateFormat in the default locale, built on every call.
 */
package org.kp.consumer.remotepatientmonitoring.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Date helpers of the screens, called as extensions (DateUtilFunctions.kt holds the plain forms).

private fun Date.calendar(): Calendar = Calendar.getInstance().apply { time = this@calendar }

/**
 * Calendar.add carries over into larger fields and clamps the day; for example, January 31 plus
 * one month gives the last day of February.
 */
private fun Date.add(field: Int, amount: Int): Date = calendar().apply { add(field, amount) }.time

private fun Date.format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)

fun Date.addMinutes(minutes: Int): Date = add(Calendar.MINUTE, minutes)

fun Date.addDays(days: Int): Date = add(Calendar.DAY_OF_MONTH, days)

fun Date.addWeeks(weeks: Int): Date = add(Calendar.WEEK_OF_YEAR, weeks)

fun Date.addMonths(months: Int): Date = add(Calendar.MONTH, months)

fun Date.addYears(years: Int): Date = add(Calendar.YEAR, years)

fun Date.toMillis(): Long = time

/**
 * The wall-clock time of this moment read as if it were UTC, in milliseconds.
 */
fun Date.toLocalTimeinMillis(): Long = time + TimeZone.getDefault().getOffset(time)

/**
 * Keeps the date and clears the clock; for example, 14:35:10.250 becomes 00:00:00.000 of the same
 * day.
 */
fun Date.getBeginningOfDay(): Date = calendar().apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.time

/**
 * Sets day 1 first, then midnight; for example, March 17 14:00 gives March 1 00:00.
 */
fun Date.getBeginningOfMonth(): Date = calendar().apply { set(Calendar.DAY_OF_MONTH, 1) }.time.getBeginningOfDay()

/**
 * The last day of this date's month, at the end of that day.
 */
fun Date.endOfMonth(): Date = getBeginningOfMonth().addMonths(1).add(Calendar.MILLISECOND, -1)

/**
 * The day of this date's week (Sunday first) given as a Calendar day constant, e.g. 1 for Sunday.
 */
fun Date.weekStartDate(dayOfWeek: Int): Date = calendar().apply {
    // Set before the day so the week runs Sunday to Saturday whatever the locale; the time of day
    // is kept.
    firstDayOfWeek = Calendar.SUNDAY
    set(Calendar.DAY_OF_WEEK, dayOfWeek)
}.time

fun Date.weekEndDate(dayOfWeek: Int): Date = weekStartDate(dayOfWeek)

fun Date.day(): Int = calendar().get(Calendar.DAY_OF_MONTH)

/**
 * Calendar months start at 0, so March gives 2 + 1 = 3.
 */
fun Date.month(): Int = calendar().get(Calendar.MONTH) + 1

fun Date.year(): Int = calendar().get(Calendar.YEAR)

fun Date.hour24(): Int = calendar().get(Calendar.HOUR_OF_DAY)

fun Date.minute(): Int = calendar().get(Calendar.MINUTE)

/**
 * 0 for Sunday up to 6 for Saturday.
 */
fun Date.dayOfWeekStartSunday(): Int = calendar().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY

fun Date.dayOfWeekName(): String = format("EEEE")

fun Date.monthName(): String = format("MMMM")

fun Date.monthShortName(): String = format("MMM")

/**
 * Compares calendar fields in the default zone, not millis, so 00:05 and 23:50 of one date match.
 */
fun Date.isSameDay(other: Date): Boolean = year() == other.year() && calendar().get(Calendar.DAY_OF_YEAR) == other.calendar().get(Calendar.DAY_OF_YEAR)

fun Date.isSameMonth(other: Date): Boolean = year() == other.year() && month() == other.month()

fun Date.toString(pattern: String): String = format(pattern)

/**
 * For example, "Tuesday, March 5" in an English locale.
 */
fun Date.formatToDayDateDefaults(): String = format("EEEE, MMMM d")

/**
 * A 12-hour clock with an AM/PM marker, for example "3:07 PM".
 */
fun Date.formatToHourAndMin(): String = format("h:mm a")

fun Date.formatToMMMDDYYYY(): String = format("MMM dd, yyyy")

fun Date.formatToMMMMDD(): String = format("MMMM dd")

fun Date.formatToMMMMDDYYYYHHmmLocale(): String = format("MMMM dd, yyyy h:mm a")

fun Date.formatToMMMMYYYY(): String = format("MMMM yyyy")

fun Date.formatToMonthNameAndYear(): String = format("MMMM yyyy")

fun Date.formatToYYYYMMDDTHHMMSS(): String = format("yyyy-MM-dd'T'HH:mm:ss")

fun Date.formatToYYYYMMDDTHHMMSSSSSZ(): String = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
