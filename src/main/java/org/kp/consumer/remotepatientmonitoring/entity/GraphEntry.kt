/*
 * Holds one chart reading as plain strings and implements both the hypertension and metric-base
 * contracts, so one object can feed either kind of graph.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class GraphEntry(
    override val diastolic: String = "",
    val individual_readings:List<IndividualReading> = listOf(),
    override val reading_interpretation: String = "",
    override val systolic: String = "",
    override val pulse: String = "",
    override val time: String = "",
    override val unit: String = "",
    override val unit_pulse: String = "",
    override val metric_type: String = "",
    override val user_notes: String = "",
    override val value: String = "",
    override var id: String = "",
    override var body_weight:String = ""
):GlucoseBiometricReading,HypertensionBiometricReading,GraphEntryMetricBase
