/*
 * Holds one post-meal glucose value and its interpretation; min and max are its own fields, not
 * GlucoseReading members.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class PostmealGlucose(
    val max: String = "",
    val min: String = "",
    override val reading_interpretation: String = "",
    override val value: String = ""
) : GlucoseReading
