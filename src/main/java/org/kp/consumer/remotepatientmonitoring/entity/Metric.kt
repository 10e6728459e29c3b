/*
 * Names a metric and its unit, both empty by default.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class Metric(
    val metric: String = "",
    val unit: String = ""
)
