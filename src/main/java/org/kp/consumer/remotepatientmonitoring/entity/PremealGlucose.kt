/*
 * Same shape as the post-meal class: a pre-meal glucose value and interpretation, plus its own min
 * and max.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class PremealGlucose(
    val max: String = "",
    val min: String = "",
    override val reading_interpretation: String = "",
    override val value: String = ""
) : GlucoseReading
