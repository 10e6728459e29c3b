/*
 * Declares a type with no members, so its instances carry no data.
 */
package org.kp.consumer.remotepatientmonitoring.entity

class SyncSource
