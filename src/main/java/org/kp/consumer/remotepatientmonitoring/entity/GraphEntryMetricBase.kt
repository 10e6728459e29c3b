/*
 * Lists the value, weight, unit and blood-pressure fields a chart entry exposes, all as strings.
 */
package org.kp.consumer.remotepatientmonitoring.entity

interface GraphEntryMetricBase {
    val value:String
    val body_weight:String
    val unit:String
    val systolic:String
    val diastolic:String
    val pulse:String
}
