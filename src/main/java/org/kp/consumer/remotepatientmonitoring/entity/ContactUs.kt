/*
 * Mutable record of a region with two contact detail texts, all defaulting empty.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class ContactUs (
    var region: String = "",
    var contactUsDetail: String = "",
    var contactUsDetail_es: String = ""
)
