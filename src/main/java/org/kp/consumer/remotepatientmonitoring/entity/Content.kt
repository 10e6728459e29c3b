/*
 * Carries one content string with its key, locale and type, all defaulting empty.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class Content (
    val content: String = "",
    val key: String = "",
    val locale: String = "",
    val type: String = ""
)
