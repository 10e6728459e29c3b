/*
 * Stand-in for the glucose-meter SDK's native logging library (com.fenvevik.devicesync.log.NativeLog,
 * whose library is not in the source): a Robolectric shadow, registered in robolectric.properties, that
 * writes the SDK's log statements to the Android log instead of the native log file.
 */
package stubs.fenvevik;

import android.content.Context;
import android.util.Log;

import com.fenvevik.devicesync.log.NativeLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeLog.class)
public class NativeLogShadow {
    @Implementation
    protected static void b(Context context) {
    }

    /** The level is the OneTouchLogLevel ordinal (NONE, ERROR, WARNING, DEBUG). */
    @Implementation
    protected static void a(Context context, String statement, int level) {
        Log.println(level <= 1 ? Log.ERROR : level == 2 ? Log.WARN : Log.DEBUG, "OneTouch", statement);
    }
}
