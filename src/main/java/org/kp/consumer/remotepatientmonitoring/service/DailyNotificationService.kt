/*
 * The daily reminder text is the string resource filled in with RPMState.displayNames as read at
 * the moment the service runs.
 */
package org.kp.consumer.remotepatientmonitoring.service

import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState

/** Reminder 3002: the daily reading of the measurement types that RPMUtilFunctions.appendProgramNames kept. */
class DailyNotificationService : ReminderNotificationService(3002) {
    override fun message(): String = getString(R.string.reminder_daily_message, RPMState.displayNames)
}
