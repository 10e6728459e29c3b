/*
 * Declares the encrypted Room database that holds the enrollment, program, content, log and device
 * tables at schema version 2, and hands out one shared instance of it. Callers get the instance
 * from getDatabase and reach every table through its single DAO.
 */
package org.kp.consumer.remotepatientmonitoring.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.commonsware.cwac.saferoom.SafeHelperFactory
import net.sqlcipher.database.SQLiteDatabase
import org.kp.consumer.remotepatientmonitoring.entity.ContentEntity
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.LogEntity
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram

/**
 * With exportSchema = false, Room writes no schema file, so raising the version means adding a
 * matching Migration to the builder in getDatabase.
 */
@Database(
    entities = [UserEnrollmentProgram::class, Programs::class, ContentEntity::class, LogEntity::class, DeviceEntity::class],
    version = 2, exportSchema = false
)
@TypeConverters(
    RoomTypeConverters::class
)
abstract class RPMDatabase : RoomDatabase() {

    abstract fun userEnrollmentProgramDao(): UserEnrollmentProgramDao

    companion object {
        // Singleton prevents multiple instances of database opening at the same time.
        @Volatile
        private var INSTANCE: RPMDatabase? = null

        fun getDatabase(context: Context): RPMDatabase {
            // The fast path reads the volatile field without locking, so only the callers that
            // race on the first build contend for the lock.
            return if (INSTANCE != null) {
                INSTANCE!!
            } else {
                synchronized(this) {
                    // This re-check inside the lock makes a thread that waited behind another
                    // thread's build return that instance instead of opening a second one.
                    INSTANCE?.let { return it }
                    val passphrase: ByteArray =
                        SQLiteDatabase.getBytes("abc".toCharArray())
                    // SafeHelperFactory makes Room open the file through SQLCipher with this
                    // passphrase, so the same bytes are needed every time rpm_database is opened.
                    val factory = SafeHelperFactory(passphrase)
                    // Using applicationContext keeps the singleton from holding an Activity, and
                    // registering MIGRATION_1_2 lets version 1 files upgrade instead of failing to
                    // open.
                    val instance = Room.databaseBuilder(
                        context.applicationContext, RPMDatabase::class.java, "rpm_database"
                    ).openHelperFactory(factory).addMigrations(MIGRATION_1_2).build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
