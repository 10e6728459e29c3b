/*
 * Holds one metric's summary over a span of days: reading counts, average and sum, plus optional
 * goal bounds that default to -1.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class DashboardSummary(
    val average: Number = 0,
    val duration_in_days: Int = 0,
    val metric_type: String = "",
    val out_of_range: Int = 0,
    val reading_interpretation: String = "",
    val sum: Int = 0,
    val total_reading: Int = 0,
    val within_range: Int = 0,
    val isGoalInclusive:Boolean = false,
    val goalMin:Float = -1f,
    val goalMax:Float = -1f,
    val goalDescription:String = ""
)
