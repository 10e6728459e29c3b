/*
 * Stand-in for the Adobe Mobile SDK (ACP 1.x, not served by any registry): only the members that
 * the project's own code calls. It sends nothing; calls are written to the Android log.
 */
package com.adobe.marketing.mobile;

import android.app.Application;
import android.util.Log;
import java.util.Map;

public class MobileCore {
    private static final String TAG = "AdobeMobileCore";
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;

    public static void setApplication(Application app) { application = app; }

    public static Application getApplication() { return application; }

    public static void setLogLevel(LoggingMode mode) { logLevel = mode; }

    public static LoggingMode getLogLevel() { return logLevel; }

    /**
     * Calls back at once on the caller's thread with null, where the SDK calls back later, once
     * its extensions have started.
     */
    public static void start(AdobeCallback<?> callback) { callback.call(null); }

    public static void configureWithAppID(String appId) { Log.i(TAG, "configureWithAppID " + appId); }

    public static void lifecycleStart(Map<String, String> data) { Log.i(TAG, "lifecycleStart"); }

    public static void lifecyclePause() { Log.i(TAG, "lifecyclePause"); }

    public static void trackState(String state, Map<String, String> data) { Log.i(TAG, "trackState " + state + " " + data); }

    public static void trackAction(String action, Map<String, String> data) { Log.i(TAG, "trackAction " + action + " " + data); }
}
