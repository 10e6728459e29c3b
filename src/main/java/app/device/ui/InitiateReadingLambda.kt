/*
 * Wraps an activity so a caller can start a device reading by invoking this object as a suspending
 * function.
 */
package app.device.ui

import org.kp.consumer.remotepatientmonitoring.activity.ReadingInstructionActivity

internal class InitiateReadingLambda(private val activity: ReadingInstructionActivity) {
    suspend operator fun invoke() { activity.initiateReadingFromDevice() }
}
