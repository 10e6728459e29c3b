/*
 * Checks that Crashlytics is already running when the test body starts, and that it keeps its
 * collection setting in its own shared preferences. It also checks that it reports no crash from
 * an earlier run.
 */
package org.kp.consumer.remotepatientmonitoring.application

import android.app.Application
import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.AppStartTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * RPMApplication.onCreate's crash-reporting call against the real SDK, with FirebaseInitProvider started from
 * the manifest before the application, as on a device.
 */
@RunWith(AppStartTestRunner::class)
@Config(application = Application::class)
class CrashReportingStartTest {
    @Test
    fun crashReportingStartsAndTakesTheAppsCollectionSetting() {
        // FirebaseCrashlytics.getInstance needs the default Firebase app to exist already, so this
        // call also shows that the app start ran before the test body.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        val crashlyticsPrefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)
        // The file name and key are the ones the SDK writes. The default of false means the
        // assertion passes only if the setting was actually stored, not just held in memory.
        assertTrue(crashlyticsPrefs.getBoolean("firebase_crashlytics_collection_enabled", false))
        // A fresh test environment has no crash marker from an earlier run, so this must be false.
        assertFalse(FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution())
    }
}
