/*
 * Stand-in for the glucose-meter SDK's native licence check (LicenseVerifier.b, whose library is not in the
 * source): a Robolectric shadow, registered in robolectric.properties, that ALWAYS REFUSES. No key, package
 * name, setting or test passes it; the licence gate stays in force.
 */
package stubs.fenvevik;

import android.content.Context;
import android.content.res.AssetManager;

import com.fenvevik.devicesync.licensing.LicenseVerifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LicenseVerifier.class)
public class LicenseVerifierShadow {
    @Implementation
    protected static boolean b(Context context, AssetManager manager) {
        return false;
    }
}
