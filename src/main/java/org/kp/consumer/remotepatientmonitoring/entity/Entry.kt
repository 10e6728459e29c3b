package org.kp.consumer.remotepatientmonitoring.entity

import java.io.Serializable

/**
 * One logbook reading of a Measurement, as the measurements call returns it; every field is text.
 */
data class Entry(
    var id: String = "",
    var time: String = "",
    var value: String = "",
    var metric_type: String = "",
    var reading_interpretation: String = "",
    var user_notes: String = ""
) : Serializable
