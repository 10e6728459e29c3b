/*
 * Stand-in for SQLCipher's open-helper factory (net.sqlcipher.database.SupportFactory, whose native library
 * does not load under Robolectric) that the glucose-meter SDK's AnalyticsStore hands to Room: a Robolectric
 * shadow, registered in robolectric.properties, that hands every database on to the framework's SQLite,
 * unencrypted (as SafeHelperFactory does for RPMDatabase).
 */
package stubs.sqlcipher;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import net.sqlcipher.database.SupportFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SupportFactory.class)
public class SupportFactoryShadow {
    @Implementation
    protected SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // The passphrase goes unused, where SQLCipher's own create would encrypt the file with it.
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }
}
