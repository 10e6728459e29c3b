/*
 * Pairs a Graph list with a numeric status and its description, all defaulting to empty or zero.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class SnapshotGraphEntity(
    val graph: List<Graph> = emptyList(),
    val status: Int = 0,
    val statusDesc: String = ""
)
