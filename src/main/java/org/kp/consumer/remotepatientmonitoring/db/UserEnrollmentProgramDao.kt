/*
 * Defines the single DAO through which callers read and write every table of RPMDatabase: the
 * enrolled user, programs, content, log entries and paired devices. Room generates its
 * implementation. Every method except getUserLv runs synchronously, and Room by default rejects
 * such calls on the main thread.
 */
package org.kp.consumer.remotepatientmonitoring.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import org.kp.consumer.remotepatientmonitoring.entity.ContentEntity
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.LogEntity
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram

@Dao
interface UserEnrollmentProgramDao {

    /**
     * Returns the row only when both region and guid match, and null when no stored user has that
     * pair. Because SQL equality with NULL is never true, a null argument matches no row.
     */
    @Query("select * from userenrollmentprogram WHERE region = :region AND guid = :guid")
    fun isSameUserLoggingIn(region: String?, guid: String?): UserEnrollmentProgram?

    @Insert
    fun insertProgram(program: Programs)

    @Update
    fun updateProgram(program: Programs)

    /**
     * Room maps only the first row of the result to this single return value.
     */
    @Query("SELECT * FROM PROGRAMS")
    fun getPrograms(): Programs
    /**
     * This LiveData query re-runs on a background thread and notifies observers whenever
     * userenrollmentprogram changes.
     */
    @Query("SELECT * FROM userenrollmentprogram")
    fun getUserLv(): LiveData<UserEnrollmentProgram>

    @Query("SELECT * FROM userenrollmentprogram")
    fun getUserInfo(): UserEnrollmentProgram

    /**
     * The delete queries clear whole tables, because none of them has a WHERE clause.
     */
    @Query("DELETE FROM Programs")
    fun deletePrograms()

    @Query("DELETE FROM ContentEntity")
    fun deleteContent()

    @Query("DELETE FROM userenrollmentprogram")
    fun deleteUser()
    @Insert
    fun insertContent(content: ContentEntity)

    @Query("SELECT * FROM ContentEntity")
    fun getContent(): ContentEntity

    /**
     * REPLACE overwrites an existing user with the same primary key instead of failing, so
     * inserting again at login refreshes that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(vararg users: UserEnrollmentProgram?)
    // Log db methods
    @Query("SELECT * FROM LogEntity")
    fun getLogEntity(): LogEntity?

    @Query("DELETE FROM LogEntity")
    fun deleteLogEntity()

    @Insert
    fun insertLogEntity(program: LogEntity)
    // Device entity methods
    @Insert
    fun insertDevice(device: DeviceEntity)

    @Update
    fun updateDevice(device: DeviceEntity)

    /**
     * Returns an empty list, not null, when no devices are stored.
     */
    @Query("SELECT * FROM DeviceEntity")
    fun getDevices(): List<DeviceEntity>

    /**
     * Returns null when no device has this peripheralID, and only the first row when several
     * devices match.
     */
    @Query("SELECT * FROM DeviceEntity WHERE peripheralID = (:id)")
    fun getDeviceByPeripheralID(id: Int): DeviceEntity?

    @Query("SELECT * FROM DeviceEntity WHERE measurementName = (:name)")
    fun getDeviceByMeasurementName(name: String): DeviceEntity?

    @Query("DELETE FROM DeviceEntity")
    fun deleteDevices()
}
