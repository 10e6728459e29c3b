package org.kp.consumer.remotepatientmonitoring.entity

/**
 * Lower and upper goal bounds of a graph, as text; an absent bound is "".
 */
data class GoalThresholds(
    val min: String = "",
    val max: String = ""
)
