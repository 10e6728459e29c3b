package org.kp.consumer.remotepatientmonitoring.util

import org.kp.consumer.remotepatientmonitoring.entity.Graph

/*
    The Weight is a priority and should be sorted first.
 */
class WeightPriorityGraphComparator {
    /**
     * Only one value, weight or not weight, is compared, so the order within each group is left to
     * the sort.
     */
    companion object : Comparator<Graph> {
        override fun compare(lhs: Graph?, rhs: Graph?): Int {
            //When sorting, prioritize weight by the highest.
            val lhsWeight = if(lhs?.measurementType == "weight") 1 else -1
            val rhsWeight = if(rhs?.measurementType == "weight") 1 else -1
            // Weight against non-weight gives -2, which sorts weight first; equal groups give 0.
            return rhsWeight - lhsWeight
        }
    }
}
