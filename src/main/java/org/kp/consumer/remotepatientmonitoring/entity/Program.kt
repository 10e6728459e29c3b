/*
 * Holds one program's details as an immutable value, grouping its goals, measurement types and
 * notifications with its status, provider names, locale and timezone.
 */
package org.kp.consumer.remotepatientmonitoring.entity

/**
 * Every property has a default, so Program() builds an empty record with blank strings, empty
 * lists, id 0 and a bare Any for unenroll_reason.
 */
data class Program(
    val content_locale: String = "",
    val current_status: CurrentStatus = CurrentStatus(),
    val enrolling_provider_name: String = "",
    val goals: List<Goal> = emptyList(),
    val id: Int = 0,
    val measurement_types: List<MeasurementType> = emptyList(),
    val notifications: List<Notification> = emptyList(),
    val program_name: String = "",
    val reviewing_provider_name: String = "",
    val timezone: String = "",
    val unenroll_reason: Any = Any())
