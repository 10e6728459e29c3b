/*
 * Adds the DeviceEntity table when Room upgrades this database from version 1 to version 2.
 */
package org.kp.consumer.remotepatientmonitoring.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migration code to create deviceentity table in RPMDatabase
 */
object MIGRATION_1_2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // IF NOT EXISTS keeps the step from failing if the table is already there; the columns
        // must match the DeviceEntity entity, or Room's schema check fails on open.
        database.execSQL("CREATE TABLE IF NOT EXISTS `DeviceEntity` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceAddress` TEXT NOT NULL, `paired` INTEGER NOT NULL, `deviceName` TEXT NOT NULL, `peripheralID` INTEGER NOT NULL, `measurementName` TEXT NOT NULL, `programIDs` TEXT NOT NULL)")
    }
}
