/*
 * Holds a mutable content string together with its type string.
 */
package org.kp.consumer.remotepatientmonitoring.model

class ContentAPIResponse(
    var content: String,
    var type: String
)
