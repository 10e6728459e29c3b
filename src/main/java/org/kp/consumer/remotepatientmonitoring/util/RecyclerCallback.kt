/*
 * Single-method callback that reports a clicked item's position.
 */
package org.kp.consumer.remotepatientmonitoring.util

interface RecyclerCallback {
    fun onClick(position : Int)
}
