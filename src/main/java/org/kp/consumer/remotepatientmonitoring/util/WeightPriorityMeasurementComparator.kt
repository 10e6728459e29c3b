package org.kp.consumer.remotepatientmonitoring.util

import org.kp.consumer.remotepatientmonitoring.entity.Measurement

/*
    The Weight is a priority and should be sorted first.
 */
class WeightPriorityMeasurementComparator {
    /**
     * A null measurement counts as non-weight, so weight items come before nulls.
     */
    companion object : Comparator<Measurement> {
        override fun compare(lhs: Measurement?, rhs: Measurement?): Int {
            //When sorting, prioritize weight by the highest.
            val lhsWeight = if(lhs?.measurement_type == "weight") 1 else -1
            val rhsWeight = if(rhs?.measurement_type == "weight") 1 else -1
            // Gives -2 when lhs is weight and rhs is not, which places weight first.
            return rhsWeight - lhsWeight
        }
    }
}
