/*
 * Starts a reading on the activity and keeps no state of its own.
 */
package app.device.ui

import org.kp.consumer.remotepatientmonitoring.activity.ReadingCompletedActivity

class ReadingCompletedSyncCoroutine(private val activity: ReadingCompletedActivity) {
    fun execute() {
        activity.startReading()
    }
}
