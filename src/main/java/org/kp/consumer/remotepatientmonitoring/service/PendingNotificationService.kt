/*
 * Supplies the fixed pending-invitation reminder text, which is posted under id 3000.
 */
package org.kp.consumer.remotepatientmonitoring.service

import org.kp.consumer.remotepatientmonitoring.R

/** Reminder 3000: a program invitation waits for enrollment. */
class PendingNotificationService : ReminderNotificationService(3000) {
    override fun message(): String = getString(R.string.reminder_pending_message)
}
