/*
 * Holds seven string fields, each defaulting to empty, so the class can be built without
 * arguments.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class Values(
    val max: String = "",
    val min: String = "",
    val units: String = "",
    val comparator: String = "",
    val amount: String = "",
    val duration: String = "",
    val frequency: String = ""
)
