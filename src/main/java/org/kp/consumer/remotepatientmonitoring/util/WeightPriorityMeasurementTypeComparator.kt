/*
 * Sorts MeasurementType values with weight first. Each side, null included, scores 1 if named
 * weight and -1 otherwise. Subtracting the left score from the right gives -2, 2 or 0.
 */
package org.kp.consumer.remotepatientmonitoring.util

import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType

class WeightPriorityMeasurementTypeComparator {
    companion object : Comparator<MeasurementType> {
        override fun compare(lhs: MeasurementType?, rhs: MeasurementType?): Int {
            //When sorting, prioritize weight by the highest.
            val p0 = if(lhs?.name == "weight") 1 else -1
            val p1 = if(rhs?.name == "weight") 1 else -1
            return p1 - p0
        }
    }
}
