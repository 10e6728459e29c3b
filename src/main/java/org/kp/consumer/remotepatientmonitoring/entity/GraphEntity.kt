package org.kp.consumer.remotepatientmonitoring.entity

/**
 * Defaults give status zero, an empty description and an empty graph when those fields are absent.
 */
data class GraphEntity(
    val graph: Graph = Graph(),
    val status: Int = 0,
    val statusDesc: String = ""
)
