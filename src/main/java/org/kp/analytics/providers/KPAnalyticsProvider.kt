/*
 * The contract each analytics backend implements: recordEvent sends one event, plus activity
 * lifecycle hooks that a provider may leave empty.
 */
package org.kp.analytics.providers

import android.app.Activity
import org.kp.analytics.core.KPAnalytics

interface KPAnalyticsProvider {

    fun recordEvent(event: String?, attributes: Map<String, String>?, type: KPAnalytics.EventType, path: String?, group: String?)

    // Lifecycle
    fun start(activity: Activity?)
    fun stop()

    fun create(activity: Activity)
    fun pause(activity: Activity?)
    fun resume(activity: Activity?)
}
