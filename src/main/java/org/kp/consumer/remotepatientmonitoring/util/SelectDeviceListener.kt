package org.kp.consumer.remotepatientmonitoring.util

/**
 *
 * @param position position of current device
 * @param isPaired flag for current device's paring state
 */
interface SelectDeviceListener {
    /**
     * Called with the tapped device's list position and whether it is already paired.
     */
    fun onClick(position: Int, isPaired: Boolean);
}
