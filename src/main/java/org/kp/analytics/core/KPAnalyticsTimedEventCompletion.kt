/*
 * Callback for endTimedEvent, given the event's in-app and total durations.
 */
package org.kp.analytics.core

abstract class KPAnalyticsTimedEventCompletion {
    abstract fun completeEvent(
        inAppDuration: Long,
        totalDuration: Long,
        attributes: Map<String, String>?
    ): Boolean?
}
