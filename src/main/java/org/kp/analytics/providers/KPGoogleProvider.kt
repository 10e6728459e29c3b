/*
 * Sends events to Google Analytics through one Tracker kept in the companion object. That tracker
 * is shared by all instances and is replaced whenever the Context constructor or setTracker runs.
 * The Context constructor builds the tracker from the google_global_tracker resource, and the
 * lifecycle methods do nothing.
 */
package org.kp.analytics.providers

import android.app.Activity
import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import org.kp.analytics.core.KPAnalytics

open class KPGoogleProvider : KPAnalyticsProvider {

    constructor():super()

    constructor(appContext: Context?):super() {
        // Both non-null assertions throw NullPointerException when the context or the shared
        // KPAnalytics instance is missing, and KPProviderFactory catches that exception.
        val resourceString = KPAnalytics.getSharedInstance()!!.getResourceString(
            appContext!!,
            "google_global_tracker"
        )
        defaultTracker = GoogleAnalytics.getInstance(appContext)
            .newTracker(resourceString)
    }

    override fun recordEvent(
        event: String?,
        attributes: Map<String, String>?,
        type: KPAnalytics.EventType,
        path: String?,
        group: String?
    ) {
        // Maps group to category, type to action and event to label; path and attributes are not
        // sent. Throws if no tracker has been set.
        defaultTracker!!.send(
            HitBuilders.EventBuilder()
                .setCategory(group)
                .setAction(type.toString())
                .setLabel(event)
                .build()
        )
    }

    override fun start(activity: Activity?) {

    }

    override fun stop() {

    }

    fun setTracker(tracker: Tracker?){
        defaultTracker = tracker
    }

    override fun create(activity: Activity) {

    }

    override fun pause(activity: Activity?) {

    }

    override fun resume(activity: Activity?) {

    }

    companion object {
        val TAG = KPGoogleProvider::class.java.simpleName
        @get:Synchronized
        var defaultTracker: Tracker? = null
    }
}
