/*
 * Contract for providers that track events with a duration; KPAnalytics forwards its start, update
 * and end calls only to providers implementing it.
 */
package org.kp.analytics.core

interface KPAnalyticsTemporalTracker {
    fun startTimedEvent (
        event: String?,
        attributes: Map<String, String>?,
        eventType: KPAnalytics.EventType?,
        path: String?,
        group: String?
    )
    fun updateTimedEvent (
        event: String?,
        attributes: Map<String, String>?,
        eventType: KPAnalytics.EventType?,
        path: String?,
        group: String?
    )
    fun endTimedEvent(event: String?, completion: KPAnalyticsTimedEventCompletion?)
}
