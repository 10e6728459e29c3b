package org.kp.consumer.remotepatientmonitoring.entity

/**
 * A program goal: the metric it applies to and the text shown for it.
 */
data class Goal(
    val metric: String = "",
    val description: String = ""
)
