/*
 * Contract for the app's data store: clearing and reading local rows, network loads and posts, and
 * queries over stored programs by status, id and measurement type. Suspend members must be called
 * from a coroutine. authenticate hands back LiveData to observe, while the load and post calls
 * return a Resource that holds either data or a failure. Plain properties and functions answer
 * synchronously.
 */
package org.kp.consumer.remotepatientmonitoring.repo

import androidx.lifecycle.LiveData
import com.belnovel.mobile.record.Record
import com.google.gson.JsonObject
import org.kp.consumer.remotepatientmonitoring.entity.ContentEntity
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.EnrollEntity
import org.kp.consumer.remotepatientmonitoring.entity.EnrollmentSourceEntity
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntity
import org.kp.consumer.remotepatientmonitoring.entity.LocaleEntity
import org.kp.consumer.remotepatientmonitoring.entity.LogEntity
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.SnapshotGraphEntity
import org.kp.consumer.remotepatientmonitoring.entity.User
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.LoginMode

/**
 * The app's data: the local database, the REST calls and the program-status rules over them.
 */
interface IUserRepository {
    /**
     * The deletes take no key, so none can be narrowed by argument to one user or program.
     */
    suspend fun deleteDevices()
    suspend fun deleteUser()
    suspend fun deletePrograms()
    suspend fun deleteLogEntity()
    suspend fun deleteContent()
    /**
     * Returns LiveData of a Resource, so the result arrives through an observer; loginMode and
     * eventHandler are types of the sign-in library.
     */
    suspend fun authenticate(userName: String, password: String, loginMode: LoginMode, eventHandler: EventHandler): LiveData<Resource<UserEnrollmentProgram>>
    /**
     * Not suspend, unlike the other writes, so it can be called outside a coroutine.
     */
    fun insertUser(category: UserEnrollmentProgram)
    suspend fun getDevices(): List<DeviceEntity>
    suspend fun insertContent(content: ContentEntity)
    suspend fun getDevicesByProgramID(programId: Int): List<DeviceEntity>
    /**
     * Takes the program's supported measurement types as well as its id.
     */
    suspend fun getUnpairedDevicesByProgramID(supportedDevices: List<MeasurementType>, currentProgramID: Int): List<DeviceEntity>
    /**
     * logEntity and programs are nullable, while user is not.
     */
    val logEntity: LogEntity?
    val programs: Programs?
    val user: UserEnrollmentProgram
    suspend fun getContent(): ContentEntity
    suspend fun getDevicesByMeasurementType(measurementType: String): DeviceEntity?
    suspend fun getDevicesByPeripheralID(peripheralID: Int): DeviceEntity?
    fun updateProgramStatus(programID: Int, statusID: Int)
    /**
     * The program id is a String here and in updateDevicePairingStatus, while the loaders take an
     * Int.
     */
    suspend fun insertDevice(device: DeviceEntity, programID: String)
    /**
     * The device is identified by its name, not by address or peripheral id.
     */
    suspend fun updateDevicePairingStatus(deviceName: String, paired: Boolean, programID: String)
    suspend fun insertLogEntity(logEntity: LogEntity)
    suspend fun insertPrograms(programEntity: Programs)
    /**
     * userLv offers the stored user as LiveData for observers, beside the plain user property.
     */
    val userLv: LiveData<UserEnrollmentProgram>
    suspend fun loadContent(user: UserEnrollmentProgram, progID: Int): Resource<ContentEntity>
    /**
     * The log book range is two Long bounds plus a locale string.
     */
    suspend fun loadLogBook(user: UserEnrollmentProgram, progID: Int, startDate: Long, endDate: Long, locale: String): Resource<LogEntity>
    suspend fun loadBelnovelPairingStatus(user: UserEnrollmentProgram, progID: Int, jsonObject: JsonObject): Resource<EnrollmentSourceEntity>
    suspend fun loadBelnovelLocale(user: UserEnrollmentProgram, jsonObject: JsonObject): Resource<LocaleEntity>
    suspend fun loadBelnovelUserInfo(user: UserEnrollmentProgram): Resource<User>
    suspend fun loadBelnovelProgramInfo(user: UserEnrollmentProgram): Resource<Programs>
    /**
     * processWeek is text, and measurementType may be null.
     */
    suspend fun loadGraphData(user: UserEnrollmentProgram, progID: Int, startDate: Long, processWeek: String, measurementType: String?): Resource<GraphEntity>
    suspend fun loadSnapshotGraphData(user: UserEnrollmentProgram, progID: Int, startDate: Long): Resource<SnapshotGraphEntity>
    suspend fun postEnrollStatus(user: UserEnrollmentProgram, progID: Int): Resource<EnrollEntity>
    /**
     * Unenrolling sends a JsonObject body, while enrolling takes only the user and program.
     */
    suspend fun postUnEnrollStatus(user: UserEnrollmentProgram, progID: Int, jsonObject: JsonObject): Resource<EnrollEntity>
    /**
     * The program queries return nullable lists.
     */
    fun getActiveProgramsByMeasurementType(measurementType: String): List<Program>?
    val activePrograms: List<Program>?
    val inActiveProgramExist: List<Program>?
    val pendingPrograms: List<Program>?
    val patientConsentOrDeviceAccountSync: List<Program>?
    val patientConsent: List<Program>?
    val intialDataUploadProgramExist: List<Program>?
    val unenrolledProgram: List<Program>?
    val currentActiveProgramExist: Boolean
    val currentInActiveProgramExist: Boolean
    val isCurrentPatientConsentOrDeviceAccountSync: Boolean
    /**
     * A Set, so each program id appears once.
     */
    fun getProgramIdsByMeasurementType(measurementType: String): Set<Int>
    fun getByProgramId(programID: Int): Program?
    fun getMeasurementsByProgramId(programId: Int): List<MeasurementType>?
    fun getProgramByType(programType: String): Program?
    fun getProgramByMeasurementType(measurementType: String): Program?
    fun updateProgramLastSyncTime(programId: Int, uploadedDate: String, measurementType: String)
    /**
     * Two overloads: one with no arguments and one that takes the session library's User.
     */
    suspend fun startSession()
    suspend fun startSession(user: com.belnovel.mobile.User)
    fun isRecordExist(record: Record): Boolean
    /**
     * Accepts a null record.
     */
    fun isRecordIn24Hours(record: Record?): Boolean
    /**
     * region and guid may both be null.
     */
    fun isSameUserLoggingIn(region: String?, guid: String?): Boolean
}
