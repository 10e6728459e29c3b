/*
 * Stand-in for the device part behind ReLinker's library load: the glucose-meter SDK's three native
 * libraries ("string", the licence library, the logging library) are not in the source. A Robolectric
 * shadow, registered in robolectric.properties, whose load loads nothing; the libraries' calls are shadowed
 * (NativeLogShadow, LicenseVerifierShadow), so the app's own start of the SDK runs.
 */
package stubs.fenvevik;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReLinker.class)
public class ReLinkerShadow {
    /**
     * Unlike ReLinker, which loads the named native library, this loads nothing.
     */
    @Implementation
    protected static void loadLibrary(Context context, String library) {
    }
}
