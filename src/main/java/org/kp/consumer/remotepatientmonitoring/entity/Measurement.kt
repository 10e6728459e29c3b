/*
 * Holds one measurement type's entries, summaries and metrics; empty defaults keep absent fields
 * non-null.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class Measurement(
    val dashboard_summary: List<DashboardSummary> = emptyList(),
    val entries: List<Entry> = emptyList(),
    val measurement_type: String = "",
    val metrics: List<Metric> = emptyList()
)
