/*
 * Robolectric test that the licence gate answers no, and that the licence manager then asked the
 * local licence server once and ended its sync. The server starts before each test and stops after
 * it.
 */
package com.fenvevik.devicesync.licensing

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fenvevik.devicesync.license.LicenseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.licence.LicenceServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LicenseCheckerTest {

    private lateinit var server: LicenceServer

    @Before
    fun startServer() {
        server = LicenceServer.start()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun gateRefuses() {
        val context = ApplicationProvider.getApplicationContext<Context>()

        // The native licence check is not here; its stand-in always refuses.
        assertFalse(LicenseChecker.isLicensed(context))

        // It asked the licence server, which refused, so the fetch may be tried again.
        val manager = LicenseManager.getInstance(context)
        // Polls for up to 10 s until a request has arrived and the sync has ended; the assertions
        // below fail if that never happened.
        val deadline = System.currentTimeMillis() + 10_000
        while ((server.requests.isEmpty() || manager.syncInProgress) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Exactly one GET of the licence path was made in that time.
        assertEquals(listOf("GET /mck/v1/license/bundleId"), server.requests)
        assertFalse(manager.syncInProgress)
    }
}
