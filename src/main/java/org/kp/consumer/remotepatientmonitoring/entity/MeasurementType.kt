/*
 * Describes a measurement type with its display name, metric names and data sources.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class MeasurementType(
    val available_sources: List<AvailableSource> = emptyList(),
    val display_name: String = "",
    var last_uploaded_at: String? = "",
    val metric_types: List<String> = emptyList(),
    val name: String = "",
    val source: String = "",
    val source_connected_at: String? = ""
)
