/*
 * Orders reading objects newest first by each one's timestamp parsed as UTC: the time of a glucose
 * reading, the systolic time for blood pressure, the weight time and the spo2 time.
 */
package org.kp.consumer.remotepatientmonitoring.fragment

import org.kp.consumer.remotepatientmonitoring.model.DiabetesReading
import org.kp.consumer.remotepatientmonitoring.model.HyperTensionReading
import org.kp.consumer.remotepatientmonitoring.model.SpO2Reading
import org.kp.consumer.remotepatientmonitoring.model.WeightReading
import org.kp.consumer.remotepatientmonitoring.util.utcToLocalDate

internal class ReadingDateDescendingComparator<T> : Comparator<T> {
    /**
     * The order is descending because the first value comes from the second argument: with o at
     * 10:00 and o1 at 09:00, compareValues(09:00, 10:00) is negative, so o sorts first. Unparsable
     * times and other types count as 0 and sort last.
     */
    override fun compare(o: T, o1: T): Int {
        val dateOne = when (o1) {
            is DiabetesReading -> o1.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time ?: 0
            is HyperTensionReading -> o1.systolic.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time
                    ?: 0
            is WeightReading -> o1.weight.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time ?: 0
            is SpO2Reading -> o1.spo2.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time ?: 0
            else -> 0
        }

        val dateTwo = when (o) {
            is DiabetesReading -> o.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time ?: 0
            is HyperTensionReading -> o.systolic.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time
                    ?: 0
            is WeightReading -> o.weight.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time ?: 0
            is SpO2Reading -> o.spo2.time.utcToLocalDate("yyyy-MM-dd'T'HH:mm:ss'Z'")?.time ?: 0
            else -> 0
        }

        return compareValues(dateOne, dateTwo)
    }
}
