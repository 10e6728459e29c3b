/*
 * Stand-in for the glucose-meter SDK's native string table (lookup/Strings.get, in the "string" library, which
 * is not in the source): a Robolectric shadow, registered in robolectric.properties, whose table holds one
 * empty (null) entry per StringKey, so that the SDK's classes load; no value of the real table is given.
 */
package stubs.fenvevik;

import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.lookup.Strings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Strings.class)
public class StringsShadow {
    @Implementation
    protected static String[] get() {
        return new String[StringKey.values().length];
    }
}
