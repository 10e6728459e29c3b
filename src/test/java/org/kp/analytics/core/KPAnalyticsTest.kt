/*
 * Robolectric test that an activity start and one recorded event reach both analytics providers.
 * The event must appear in the Countly store's saved EVENTS and in an Adobe trackState log line,
 * and lifecycleStart must appear in the same log.
 */
package org.kp.analytics.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KPAnalyticsTest {

    @Test
    fun eventsAndLifecycleReachTheConfiguredProviders() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Registered before the activity is built, so its lifecycle reaches the shared instance.
        app.registerActivityLifecycleCallbacks(KPAnalytics.getSharedInstance())
        Robolectric.buildActivity(TestActivity::class.java).setup()

        KPAnalytics.recordEvent("analytics_session_timeout")

        // Mode 0 is MODE_PRIVATE; the empty default makes a missing key fail the check.
        val countlyEvents = app.getSharedPreferences("COUNTLY_STORE", 0).getString("EVENTS", "")!!
        assertTrue(countlyEvents.contains("analytics_session_timeout"))
        val adobe = ShadowLog.getLogsForTag("AdobeMobileCore").map { it.msg }
        assertTrue(adobe.any { it.startsWith("trackState analytics_session_timeout") })
        assertTrue(adobe.contains("lifecycleStart"))
    }
}
