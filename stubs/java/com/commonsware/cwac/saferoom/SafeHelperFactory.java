/*
 * Stand-in for cwac-saferoom's SafeHelperFactory (not served by Maven; SQLCipher's native library
 * does not load under Robolectric): the open-helper factory that RPMDatabase hands to Room. It
 * takes the passphrase and hands every database on to the framework's SQLite, unencrypted.
 */
package com.commonsware.cwac.saferoom;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SafeHelperFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportSQLiteOpenHelper.Factory framework = new FrameworkSQLiteOpenHelperFactory();

    public SafeHelperFactory(byte[] passphrase) {
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return framework.create(configuration);
    }
}
