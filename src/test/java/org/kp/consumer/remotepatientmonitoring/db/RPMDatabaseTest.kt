/*
 * Runs the Room database and its DAO against files opened through SafeHelperFactory, with the same
 * passphrase and MIGRATION_1_2 in every test. One test writes and reads back each table kind:
 * user, programs, content, log book and devices. The other test builds a version-1 schema with the
 * platform SQLite, stamps it version 1, and lets Room migrate it when the file is opened. All DAO
 * calls go through io. Each test opens its database by file name, so a name reaches the same file
 * every time.
 */
package org.kp.consumer.remotepatientmonitoring.db

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.commonsware.cwac.saferoom.SafeHelperFactory
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kp.consumer.remotepatientmonitoring.entity.Content
import org.kp.consumer.remotepatientmonitoring.entity.ContentEntity
import org.kp.consumer.remotepatientmonitoring.entity.CurrentStatus
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.Entry
import org.kp.consumer.remotepatientmonitoring.entity.LogEntity
import org.kp.consumer.remotepatientmonitoring.entity.Measurement
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The manifest's RPMApplication is not in the compile yet.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class RPMDatabaseTest {
    // Room refuses the main thread, as the app's ViewModel does its database work on IO.
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    // Built as RPMDatabase.getDatabase builds it; its singleton would outlive this test's files.
    private fun open(name: String) = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), RPMDatabase::class.java, name)
        .openHelperFactory(SafeHelperFactory(net.sqlcipher.database.SQLiteDatabase.getBytes("abc".toCharArray())))
        .addMigrations(MIGRATION_1_2).build()

    @Test
    fun storesUserProgramsContentLogbookAndDevices() {
        // open builds a new Room instance on each call, so this test owns its instance.
        val dao = open("rpm_database").userEnrollmentProgramDao()
        io {
            dao.insertUser(UserEnrollmentProgram().apply { guid = "g1"; region = "NCA" })
            // isSameUserLoggingIn matches on region and guid together. The same guid under "SCA"
            // gives null on the next line.
            assertEquals("g1", dao.isSameUserLoggingIn("NCA", "g1")?.guid)
            assertNull(dao.isSameUserLoggingIn("SCA", "g1"))

            // A Programs row holds its whole program list in one column. The nested current_status
            // reading back as 6 shows that the list is stored and restored whole.
            dao.insertProgram(Programs(programs = listOf(Program(id = 7, current_status = CurrentStatus(status_id = 6))), status = 1000))
            assertEquals(6, dao.getPrograms().programs.single().current_status.status_id)

            dao.insertContent(ContentEntity(contents = listOf(Content(content = "<h2>Hi</h2>", type = "intro"))))
            assertEquals("intro", dao.getContent().contents.single().type)
            dao.deleteContent()
            // After deleteContent the table is empty. getContent is dereferenced directly above,
            // so the cast to ContentEntity? is what lets the empty result be checked as null.
            assertNull(dao.getContent() as ContentEntity?)

            dao.insertLogEntity(LogEntity(measurements = listOf(Measurement(entries = listOf(Entry(id = "r1", value = "120"))))))
            // Values are kept as strings, so the blood pressure reading reads back as "120", not
            // as a number.
            assertEquals("120", dao.getLogEntity()!!.measurements.single().entries.single().value)

            dao.insertDevice(DeviceEntity(deviceName = "cuff", peripheralID = 3, measurementName = "blood_pressure", programIDs = "7"))
            // The device passed to updateDevice is the row fetched by peripheral ID 3. It keeps
            // its primary key, so the update changes paired on that row instead of adding a new
            // one.
            dao.updateDevice(dao.getDeviceByPeripheralID(3)!!.apply { paired = true })
            assertTrue(dao.getDeviceByMeasurementName("blood_pressure")!!.paired)
            dao.deleteDevices()
            // deleteDevices removes every device row. getDevices then returns an empty list, not
            // null.
            assertTrue(dao.getDevices().isEmpty())
        }
    }

    @Test
    fun migratesAVersion1DatabaseToVersion2() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The file is created at the path the context gives for the name "v1". That is the path
        // Room opens when the test calls open("v1") below.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v1"), null).apply {
            // Only these four tables exist in version 1; there is no device table. insertDevice
            // below can only succeed if MIGRATION_1_2 creates it.
            execSQL("CREATE TABLE `UserEnrollmentProgram` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `firstName` TEXT, `lastName` TEXT, `guid` TEXT, `region` TEXT, `belnovel_org_id` TEXT, `belnovel_user_id` TEXT, `belnovel_user_uid` TEXT, `belnovel_mobile_token` TEXT, `username` TEXT NOT NULL, `password` TEXT NOT NULL)")
            execSQL("CREATE TABLE `Programs` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `programs` TEXT NOT NULL, `status` INTEGER NOT NULL, `statusDesc` TEXT NOT NULL)")
            execSQL("CREATE TABLE `ContentEntity` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contents` TEXT NOT NULL, `status` INTEGER NOT NULL, `statusDesc` TEXT NOT NULL)")
            execSQL("CREATE TABLE `LogEntity` (`uniqueID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `measurements` TEXT NOT NULL, `status` INTEGER NOT NULL, `statusDesc` TEXT NOT NULL)")
            // One Programs row whose list is the JSON text of a single program with id 5 and
            // status 1000. After the migration it must still read back.
            execSQL("INSERT INTO `Programs` (`programs`, `status`, `statusDesc`) VALUES (?, ?, ?)", arrayOf("[{\"id\":5}]", 1000, ""))
            // Setting user_version to 1 is what makes Room run MIGRATION_1_2 when it opens this
            // file, rather than treat it as a new database.
            version = 1
            // The platform handle is closed before Room opens the same file.
            close()
        }
        val db = open("v1")
        io {
            // The seeded program id 5 reading back shows that the migration kept existing rows.
            assertEquals(5, db.userEnrollmentProgramDao().getPrograms().programs.single().id)
            db.userEnrollmentProgramDao().insertDevice(DeviceEntity(deviceName = "scale"))
            // A device written and read back after the migration shows that its table has the
            // columns the DAO uses.
            assertEquals("scale", db.userEnrollmentProgramDao().getDevices().single().deviceName)
        }
    }
}
