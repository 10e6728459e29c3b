/*
 * Robolectric test of the SDK singleton and its logger: initializing twice keeps the same
 * application and notifies a listener once, and log output is then checked against the global
 * switch and the log level.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.util.Log;

import androidx.work.WorkManager;

import com.belnovel.common.BelnovelLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BelnovelMobileTest {
    @Test
    public void initializeOnceThenLogAsSwitched() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> told = new ArrayList<>();
        BelnovelMobile.getInstance().addListener(() -> told.add("initialized"));
        BelnovelMobile.getInstance().initialize(app);
        // The repeat call with the same application must not notify again; the assertion below
        // expects exactly one entry.
        BelnovelMobile.getInstance().initialize(app);
        assertSame(app, BelnovelMobile.getApplicationContext());
        assertEquals(List.of("initialized"), told);
        // Not asserted: the test only needs this lookup to return without throwing once initialize
        // has run.
        WorkManager.getInstance(app);

        BelnovelLog.globalLoggingEnabled(false);
        BelnovelLog.d("hidden");
        BelnovelLog.setLogLevel(Log.VERBOSE);
        BelnovelLog.globalLoggingEnabled(true);
        BelnovelLog.d("shown");
        BelnovelLog.setLogLevel(Log.WARN);
        BelnovelLog.i("below level");
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BelnovelLog.TAG)) {
            logged.add(item.msg);
        }
        // Only "shown" remains: "hidden" came while logging was off, and "below level" was an info
        // line under a WARN level.
        assertEquals(List.of("shown"), logged);
    }
}
