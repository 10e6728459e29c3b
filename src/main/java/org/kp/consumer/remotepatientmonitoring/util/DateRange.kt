/*
 * Date range whose contains test is strict at both ends, excluding start and endInclusive
 * themselves.
 */
package org.kp.consumer.remotepatientmonitoring.util

import java.util.Date

import kotlin.ranges.ClosedRange

class DateRange(override val start: Date, override val endInclusive: Date) : ClosedRange<Date> {
    override fun contains(value: Date) = start < value && value < endInclusive
}
