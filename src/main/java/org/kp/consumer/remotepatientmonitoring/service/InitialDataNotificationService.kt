/*
 * Supplies the fixed initial-data reminder text to ReminderNotificationService, which posts it
 * under id 3001.
 */
package org.kp.consumer.remotepatientmonitoring.service

import org.kp.consumer.remotepatientmonitoring.R

/** Reminder 3001: an enrolled program waits for its device to be paired and its first reading. */
class InitialDataNotificationService : ReminderNotificationService(3001) {
    override fun message(): String = getString(R.string.reminder_initial_data_message)
}
