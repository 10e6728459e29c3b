/*
 * Checks the calendar helpers on a fixed local afternoon, covering week bounds, month bounds,
 * start of day and adding months. It also checks that a UTC reading time with milliseconds keeps
 * them through localDateHH_MM_SS_SSS and formatToYYYYMMDDTHHMMSSSSSZ.
 */
package org.kp.consumer.remotepatientmonitoring.util

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.kp.consumer.remotepatientmonitoring.model.DiabetesReading
import org.kp.consumer.remotepatientmonitoring.model.localDateHH_MM_SS_SSS

class DateUtilTest {
    // Wednesday 2024-02-14 15:45 local time.
    private val date = GregorianCalendar(2024, Calendar.FEBRUARY, 14, 15, 45).time

    @Test
    fun weeksStartOnSundayAndMonthsEndOnTheirLastDay() {
        // dayOfWeekStartSunday counts from 0 at Sunday, so Wednesday gives 3 where Calendar's
        // DAY_OF_WEEK gives 4.
        assertEquals(3, date.dayOfWeekStartSunday())
        // A Sunday-started week holding the 14th starts on the 11th and ends on Saturday the 17th.
        assertEquals(11, weekStartDate(date, Calendar.SUNDAY).day())
        assertEquals(17, date.weekEndDate(Calendar.SATURDAY).day())
        // In a leap year, February's last day is the 29th.
        assertEquals(29, date.endOfMonth().day())
        assertEquals(GregorianCalendar(2024, Calendar.FEBRUARY, 1).time, date.getBeginningOfMonth())
        assertEquals(0, date.beginningOfDay.hour24())
        // Adding a month keeps the day of the month and the time of day.
        assertEquals(GregorianCalendar(2024, Calendar.MARCH, 14, 15, 45).time, addMonths(date, 1))
    }

    @Test
    fun graphTimesKeepTheirSecondsAndMilliseconds() {
        val utc = DiabetesReading("r1", "2024-02-14T10:15:30.500Z", "", "premeal_glucose", "98", "Normal").localDateHH_MM_SS_SSS()
        // The expected instant is built in UTC from the string's fields, so the check holds
        // whatever the default zone is.
        val expected = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(2024, Calendar.FEBRUARY, 14, 10, 15, 30); set(Calendar.MILLISECOND, 500) }.time
        assertEquals(expected, utc)
        // Formatting back gives the original string, milliseconds included.
        assertEquals("2024-02-14T10:15:30.500Z", getUtcDate(expected).formatToYYYYMMDDTHHMMSSSSSZ())
    }
}
