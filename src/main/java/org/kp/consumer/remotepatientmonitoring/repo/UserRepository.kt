/*
 * Acts as the single data source for the monitoring screens: local reads and writes go through
 * enrollmentDao, login goes through SessionController, remote data comes from the Retrofit
 * clients, and device sessions go through the Belnovel session singleton. A successful
 * authenticate stores the token and GUID in SessionUtility, and every network method later reads
 * that GUID. Each network method wraps its call in try/catch so that success and any thrown
 * exception both come back as a Resource built by responseHandler. The program filters and lookups
 * read programs from the DAO again on every access, and several of them work against the program
 * ID held in RPMState.
 */
package org.kp.consumer.remotepatientmonitoring.repo

import android.bluetooth.BluetoothAdapter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.belnovel.mobile.record.Record
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import org.kp.consumer.remotepatientmonitoring.db.UserEnrollmentProgramDao
import org.kp.consumer.remotepatientmonitoring.entity.ContentEntity
import org.kp.consumer.remotepatientmonitoring.entity.DeviceEntity
import org.kp.consumer.remotepatientmonitoring.entity.EnrollEntity
import org.kp.consumer.remotepatientmonitoring.entity.EnrollmentSourceEntity
import org.kp.consumer.remotepatientmonitoring.entity.GraphEntity
import org.kp.consumer.remotepatientmonitoring.entity.LocaleEntity
import org.kp.consumer.remotepatientmonitoring.entity.LogEntity
import org.kp.consumer.remotepatientmonitoring.entity.MeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramType
import org.kp.consumer.remotepatientmonitoring.entity.Programs
import org.kp.consumer.remotepatientmonitoring.entity.Resource
import org.kp.consumer.remotepatientmonitoring.entity.SnapshotGraphEntity
import org.kp.consumer.remotepatientmonitoring.entity.User
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.entity.findCurrentOrMostRecentProgram
import org.kp.consumer.remotepatientmonitoring.environment.KPEnvironmentManager
import org.kp.consumer.remotepatientmonitoring.network.ClientType
import org.kp.consumer.remotepatientmonitoring.network.RPMRetrofitClient
import org.kp.consumer.remotepatientmonitoring.network.ResponseHandler
import org.kp.consumer.remotepatientmonitoring.util.Constants
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.kp.consumer.remotepatientmonitoring.util.addDays
import org.kp.consumer.remotepatientmonitoring.util.addYears
import org.kp.consumer.remotepatientmonitoring.util.preference.RPMState
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError

/**
 * Implements CoroutineScope itself so that insertUser can start work without a caller-supplied
 * scope.
 */
class UserRepository(val enrollmentDao: UserEnrollmentProgramDao) : IUserRepository,
    CoroutineScope {

    /**
     * Coroutines launched here start on the main thread, so any blocking storage work inside them
     * has to switch dispatchers first, as insertUser does.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * Turns a raw response into a success Resource, or a caught exception into a failure Resource,
     * for every network method below.
     */
    private var responseHandler: ResponseHandler = ResponseHandler()


    /**
     * Deletes all stored devices.
     */
    override suspend fun deleteDevices() {
        enrollmentDao.deleteDevices()
    }


    /**
     * Deletes the stored user information.
     */
    override suspend fun deleteUser() {
        enrollmentDao.deleteUser()
    }

    /**
     * Deletes the stored program information.
     */
    override suspend fun deletePrograms() {
        enrollmentDao.deletePrograms()
    }

    /**
     * Deletes the stored log entity.
     */
    override suspend fun deleteLogEntity() {
        enrollmentDao.deleteLogEntity()
    }

    /**
     * Deletes the stored consent content.
     */
    override suspend fun deleteContent() {
        enrollmentDao.deleteContent()
    }

    /**
     * Returns the LiveData at once, before the login finishes; observers get a value only when one
     * of the three handler callbacks posts to it.
     */
    override suspend fun authenticate(
        userName: String,
        password: String,
        loginMode: LoginMode,
        eventHandler: EventHandler,
    ): LiveData<Resource<UserEnrollmentProgram>> {
        // postValue is used because the handler callbacks may run off the main thread, where
        // setValue is not allowed.
        val result = MutableLiveData<Resource<UserEnrollmentProgram>>()
        SessionController.authenticate(
            Credentials(userName, password),
            loginMode,
            object : AuthenticationHandler {
                override fun canceled() {
                    result.postValue(Resource.Failure("Authentication Cancelled"))
                }

                override fun failure(error: AuthError) {
                    KPLog.d("RPM",  "Login failed: ${error.code} ${error.description}")
                    result.postValue(Resource.Failure(error.description))
                }

                override fun success(session: Session) {
                    KPLog.d("RPM",  "Login SUCCESS: " )
                    // The token is stored only when the session carries one, so an earlier stored
                    // token is left in place otherwise.
                    session.token?.let {
                        SessionUtility.storeToken(it)
                    }
                    KPLog.d("RPM",
                        "guid: ${session.user?.guid ?: ""}" + " Region: ${session.user?.region ?: ""}")
                    // Copies only name, guid and region into a new object; nothing is saved here,
                    // and persisting it is left to insertUser.
                    val programUser = UserEnrollmentProgram()
                    val sessionUser = session.user
                    // The GUID is stored before success is posted, so observers reacting to
                    // success can already make network calls that read it.
                    SessionUtility.storeGUID(sessionUser?.guid ?: "")
                    programUser.firstName = sessionUser?.firstName
                    programUser.lastName = sessionUser?.lastName
                    programUser.guid = sessionUser?.guid
                    programUser.region = sessionUser?.region
                    result.postValue(Resource.Success(programUser))
                }
            })
        return result
    }

    /**
     * Fire and forget: returns before the insert runs, and the caller gets no result or error; the
     * launch starts on Main and the insert itself runs on IO.
     */
    override fun insertUser(category: UserEnrollmentProgram){
        launch {
            withContext(Dispatchers.IO) {
                enrollmentDao.insertUser(category)
            }
        }
    }

    /**
     * Retrieve device entities by calling `getDevices` in [enrollmentDao] when this function is called.
     */
    override suspend fun getDevices(): List<DeviceEntity> = enrollmentDao.getDevices()

    /**
     * Insert content entity by calling `insertContent` in [enrollmentDao] when this function is called.
     */
    override suspend fun insertContent(content: ContentEntity) {
        enrollmentDao.insertContent(content)
    }

    /**
     * programIDs holds a comma-separated list and is split into whole tokens, so for "3,12" and
     * programId 2 the tokens "3" and "12" do not match, and no substring match happens.
     */
    override suspend fun getDevicesByProgramID(programId: Int): List<DeviceEntity> {
       return getDevices().filter {
            it.programIDs.split(",").contains(
                programId.toString()
            )
        }
    }

    /**
     * For each supported measurement type, returns a new DeviceEntity unless a stored paired
     * device of that type is still bonded. For example, with types BP and WEIGHT and a stored
     * paired BP device whose name matches a bonded phone device, only WEIGHT is returned.
     */
    override suspend fun getUnpairedDevicesByProgramID(
        supportedDevices: List<MeasurementType>,
        currentProgramID: Int,
    ): List<DeviceEntity> {
        // Only stored devices with paired set count; unpaired stored entries never stop a type
        // from being returned.
        val getPairedDevices = getDevices().filter { it.paired }
        val resultDevices: MutableList<DeviceEntity> = ArrayList()

        for (supportedDevice in supportedDevices) {
            // The lookup searches the whole supportedDevices list by this type's name and may
            // return several IDs or none.
            val peripheralIDs = RPMBluetoothUtil.findPeripheralIDsByMeasurementType(supportedDevices, supportedDevice.name)
            if (getPairedDevices.isNotEmpty() && getPairedDevices.any { it.measurementName == supportedDevice.name }) {
                // A stored pairing only counts while the device is still bonded with the phone
                val adapter = BluetoothAdapter.getDefaultAdapter()
                // True when some paired device of this type has a deviceName pattern that matches
                // no bonded device name in full. A missing Bluetooth adapter makes each device
                // count as bonded, so the type is skipped.
                val notBonded = getPairedDevices.any { device ->
                    val bondedDevices = adapter?.bondedDevices ?: return@any false
                    // deviceName is compiled as a regular expression and must match the whole
                    // bonded name, so any regex characters in a stored name change what matches.
                    val bonded = bondedDevices.any { it.name?.let { name -> device.deviceName.toRegex().matches(name) } ?: false }
                    !bonded && supportedDevice.name == device.measurementName
                }
                // Every paired device of this type is still bonded, so the type is left out of the
                // result.
                if (!notBonded) continue
            }
            // Falls back to 0 when no peripheral ID is known for this type.
            val peripheralID = peripheralIDs.firstOrNull() ?: 0 // Use the first peripheral ID
            resultDevices.add(
                DeviceEntity(
                    peripheralID = peripheralID,
                    measurementName = supportedDevice.name
                )
            )
        }
        return resultDevices
    }

    /**
     * Retrieve logEntity by calling `getLogEntity` in [enrollmentDao] to get the latest logEntity stored.
     */
    override val logEntity: LogEntity?
        get() = enrollmentDao.getLogEntity()

    /**
     * Retrieve program by calling `getPrograms` in [enrollmentDao] to get the user's existing programs.
     */
    override val programs: Programs?
        get() = enrollmentDao.getPrograms()

    /**
     * Retrieve the stored user data by calling `getUserInfo` in [enrollmentDao].
     */
    override val user: UserEnrollmentProgram
        get() = enrollmentDao.getUserInfo()

    override suspend fun getContent(): ContentEntity {
        return enrollmentDao.getContent()
    }

    override suspend fun getDevicesByMeasurementType(measurementType: String): DeviceEntity? {
        val device = enrollmentDao.getDeviceByMeasurementName(measurementType)
        return device
    }

    override suspend fun getDevicesByPeripheralID(peripheralID: Int): DeviceEntity? {
        val device = enrollmentDao.getDeviceByPeripheralID(peripheralID)
        return device
    }

    /**
     * Update program according to the given programID and statusID by calling `updateProgram` in [enrollmentDao].
     */
    override fun updateProgramStatus(programID: Int, statusID: Int) {
        // Reads the stored programs, changes the status of the matching program in memory, and
        // then writes all the programs back in one update.
        val programs = this.programs
        programs?.programs?.find { it.id == programID }?.let {
            // RPMState is updated only when a program with this ID exists; the write below still
            // runs when there is no match, leaving the stored data as it was.
            RPMState.currentStatusID = statusID
            it.current_status?.status_id = statusID
        }
        programs?.let {
            enrollmentDao.updateProgram(it)
        }
    }

    /**
     * Insert device entity by calling `insertDevice` in [enrollmentDao], or update its pairing status
     * when a device with the same name is already stored.
     */
    override suspend fun insertDevice(device: DeviceEntity, programID: String) {
        // Devices are matched by deviceName only. When a match exists, the new entity is not
        // saved; only its paired flag and the program ID are applied to the stored entry.
        val deviceItems = getDevices()
        if (deviceItems.isNotEmpty())  {
         val existing=  deviceItems.find { it.deviceName == device.deviceName  }
            if(existing != null){
                updateDevicePairingStatus(device.deviceName, device.paired, programID )
            }  else {
                enrollmentDao.insertDevice(device)
            }
        }  else {
            enrollmentDao.insertDevice(device)
        }

    }

    /**
     * Does nothing when no stored device has this name.
     */
    override suspend fun updateDevicePairingStatus(deviceName: String, paired: Boolean, programID: String){
        val item=  getDevices().find { it.deviceName == deviceName }
        if(item != null){
            val deviceEntity: DeviceEntity = item
            deviceEntity.paired = paired
            // The program IDs are handled as a set, which drops duplicates and keeps their
            // first-seen order. For example, with "1,2", pairing for "3" gives "1,2,3", and
            // unpairing for "2" gives "1".
            val list = deviceEntity.programIDs.split(",").toMutableSet()
            if (deviceEntity.paired) list.add(programID) else list.remove(programID)
            deviceEntity.programIDs = list.joinToString(",")
            // The whole stored entity is written back, so any other fields on it are saved
            // unchanged.
            enrollmentDao.updateDevice(deviceEntity)
        }
    }


    /**
     * Insert Log Entity by calling `insertLogEntity` in [enrollmentDao] when this function is called.
     */
    override suspend fun insertLogEntity(logEntity: LogEntity) {
        enrollmentDao.insertLogEntity(logEntity)
    }


    /**
     * Insert Program by calling `insertProgram` in [enrollmentDao] when this function is called.
     */
    override suspend fun insertPrograms(programEntity: Programs) {
        enrollmentDao.insertProgram(programEntity)
    }

    /**
     * Retrieve the stored user as LiveData by calling `getUserLv` in [enrollmentDao].
     */
    override val userLv: LiveData<UserEnrollmentProgram>
        get() = enrollmentDao.getUserLv()


// Content API
    override suspend fun loadContent(user: UserEnrollmentProgram, progID: Int): Resource<ContentEntity> {
        // Every network method below follows this pattern: a null region is sent as an empty
        // value, and the client ID comes from the current environment. Any exception, from the
        // network or from the client, is returned as a failure Resource instead of being thrown.
        return try {
            responseHandler.handleSuccess(
                RPMRetrofitClient.getProgramClient().getContent(
                    user.region ?: "",
                    progID, SessionUtility.getGUID(),KPEnvironmentManager.currentEnvironment?.ibmClientId ?: ""
                )
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }


    /**
     * Loads the logbook data of the given program for the given date range.
     */
    override suspend fun loadLogBook(
        user: UserEnrollmentProgram,
        progID: Int,
        startDate: Long,
        endDate: Long,
        locale: String,
    ): Resource<LogEntity> {
        return try {
            // The arguments are positional, so their order has to match the measurement client's
            // loadLogBook parameters. Here the client ID comes before the GUID.
            responseHandler.handleSuccess(
                RPMRetrofitClient.getMeasurementClient().loadLogBook(
                    user.region ?: "",
                    progID,
                    startDate,
                    endDate,
                    locale,
                   KPEnvironmentManager.currentEnvironment?.ibmClientId ?: "",SessionUtility.getGUID()
                )
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * loadBelnovelPairingStatus will load the Belnovel pairing status of the given program
     */
     override suspend fun loadBelnovelPairingStatus(
        user: UserEnrollmentProgram,
        progID: Int,
        jsonObject: JsonObject,
    ): Resource<EnrollmentSourceEntity> {
        return try {
            // The JSON body sits between the program ID and the client ID, and the GUID is passed
            // last; the order must match the enroll client's method.
            responseHandler.handleSuccess(
                RPMRetrofitClient.getEnrollProgramClient().loadBelnovelPairingStatus(
                    user.region ?: "",
                    progID,jsonObject, KPEnvironmentManager.currentEnvironment?.ibmClientId ?: "",SessionUtility.getGUID()
                )
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }


    /**
     * loadBelnovelLocale will load the Belnovel locale using the given Locale
     */
    override suspend fun loadBelnovelLocale(
        user: UserEnrollmentProgram,
        jsonObject: JsonObject,
    ): Resource<LocaleEntity> {
        return try {
            // For this call the GUID comes before the client ID, the reverse of the logbook and
            // pairing calls.
            responseHandler.handleSuccess(
                RPMRetrofitClient.getClient(ClientType.USER)
                    .loadLocale(user.region ?: "",jsonObject,SessionUtility.getGUID(),KPEnvironmentManager.currentEnvironment?.ibmClientId ?: "")
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * This method is using loadBelnovelUserInfo which makes network call to retrieve user's information by calling `loadUser` on the user client of [RPMRetrofitClient].
     */
    override suspend fun loadBelnovelUserInfo(
        user: UserEnrollmentProgram
    ): Resource<User> {
        return try {
            responseHandler.handleSuccess(
                RPMRetrofitClient.getClient(ClientType.USER).loadUser(user.region ?: "",SessionUtility.getGUID(),KPEnvironmentManager.currentEnvironment?.ibmClientId ?: "")
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * This method is using loadBelnovelProgramInfo which makes network call to retrieve user's program information by calling `loadPrograms` on the program client of [RPMRetrofitClient].
     */
    override suspend fun loadBelnovelProgramInfo(
        user: UserEnrollmentProgram,
    ): Resource<Programs> {
        return try {
            responseHandler.handleSuccess(
                RPMRetrofitClient.getProgramClient().loadPrograms(user.region ?: "",SessionUtility.getGUID(),KPEnvironmentManager.currentEnvironment?.ibmClientId ?: "")
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }


    /**
     * processWeek is sent as the endDate parameter, and a null measurementType is passed through
     * to the graph client.
     */
    override suspend fun loadGraphData(
        user: UserEnrollmentProgram,
        progID: Int,
        startDate: Long,
        processWeek: String,
        measurementType: String?
    ): Resource<GraphEntity> {
        return try {
            // Named arguments make this call independent of the graph client's parameter order.
            responseHandler.handleSuccess(
                RPMRetrofitClient.getGraphClient().loadGraphData(
                    region = user.region ?: "",
                    programId = progID,
                    startDate = startDate,
                    endDate =  processWeek,
                    measurementType = measurementType,
                    guid = SessionUtility.getGUID(),
                    ibmClientId =  KPEnvironmentManager.currentEnvironment?.ibmClientId ?: ""
                )
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }


    override suspend fun loadSnapshotGraphData(
        user: UserEnrollmentProgram,
        progID: Int,
        startDate: Long
    ): Resource<SnapshotGraphEntity> {
        return try {
            responseHandler.handleSuccess(
                RPMRetrofitClient.getGraphClient().loadSnapshotGraphData(
                    user.region ?: "",
                    progID,
                    startDate,
                    SessionUtility.getGUID(),
                    KPEnvironmentManager.currentEnvironment?.ibmClientId ?: ""
                )
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }


    override suspend fun postEnrollStatus(
        user: UserEnrollmentProgram,
        progID: Int,
    ): Resource<EnrollEntity> {
        return try {
            // No request body is sent; the enrollment is identified only by region, program ID,
            // GUID and client ID.
            responseHandler.handleSuccess(
                RPMRetrofitClient.getEnrollProgramClient().postStatusenroll(
                    user.region ?: "",
                    progID,
                   SessionUtility.getGUID(),KPEnvironmentManager.currentEnvironment?.ibmClientId ?: "")
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    override suspend fun postUnEnrollStatus(
        user: UserEnrollmentProgram,
        progID: Int,
        jsonObject: JsonObject
    ): Resource<EnrollEntity> {
        return try {
            // Unlike postEnrollStatus, this passes the client ID before the GUID and adds a JSON
            // body.
            responseHandler.handleSuccess(
                RPMRetrofitClient.getEnrollProgramClient().postStatusUnenroll(
                    user.region ?: "",
                    progID,
                    KPEnvironmentManager.currentEnvironment?.ibmClientId ?: "",
                    SessionUtility.getGUID(),
                    jsonObject
                )
            )
        } catch (e: Exception) {
            responseHandler.handleException(e)
        }
    }

    /**
     * Get the active Programs that support the given measurement type
     *
     * @return list of matching active Programs from data source
     */
    override fun getActiveProgramsByMeasurementType(measurementType: String): List<Program>? {
        // Returns null when no programs are stored. Programs with null measurement_types are left
        // out, because the comparison with true fails.
        return activePrograms?.filter { program->
            program.measurement_types?.any { it.name == measurementType } == true
        }

    }

    /**
     * A program counts as active when its status is at least the patient-consent status and is not
     * abandoned, unenrolled or awaiting enrollment. A missing status counts as 0 for the
     * comparison.
     */
    override val activePrograms: List<Program>?
        get() = programs?.programs?.filter { program: Program ->
            val statusID = program.current_status?.status_id ?: 0
            statusID >= Constants.PATIENT_CONSENT_STATUSID && statusID != Constants.ABANDONED_STATUSID && statusID != Constants.UNENROLLED_STATUSID && statusID != Constants.AWATING_ENROLLMENT_STATUSID
        }

    /**
     * Uses the same three statuses as unenrolledProgram and therefore returns the same programs.
     */
    override val inActiveProgramExist: List<Program>?
        get() = programs?.programs?.filter { program: Program ->
            val statusID = program.current_status?.status_id ?: 0
            statusID == Constants.ABANDONED_STATUSID || statusID == Constants.UNENROLLED_STATUSID || statusID == Constants.AWATING_ENROLLMENT_STATUSID
        }

    /**
     * A program with no status never matches, since a null status equals neither constant.
     */
    override val pendingPrograms: List<Program>?
        get() = programs?.programs?.filter { program: Program ->
            val statusID = program.current_status?.status_id
            statusID == Constants.ENROLLED_BY_CLINICIAN_STATUSID || statusID == Constants.EMAIL_SENT_STATUSID
        }

    override val patientConsentOrDeviceAccountSync: List<Program>?
        get() = programs?.programs?.filter { program: Program ->
            val statusID = program.current_status?.status_id
            statusID == Constants.PATIENT_CONSENT_STATUSID || statusID == Constants.DEVICE_ACCOUNT_SYNCED_STATUSID
        }

    /**
     * Same test as activePrograms, except that programs awaiting enrollment are kept.
     */
    override val patientConsent: List<Program>?
        get() = programs?.programs?.filter { program: Program ->
            val statusID = program.current_status?.status_id ?: 0
            statusID >= Constants.PATIENT_CONSENT_STATUSID && statusID != Constants.ABANDONED_STATUSID && statusID != Constants.UNENROLLED_STATUSID
        }

    /**
     * Returns programs whose status is exactly the initial-data-uploaded status; a null result
     * means no programs are stored.
     */
    override val intialDataUploadProgramExist: List<Program>?
        get() = programs?.programs?.filter { program: Program ->
            val statusID = program.current_status?.status_id
            statusID == Constants.INITIAL_DATA_UPLOADED_STATUSID
        }

    override val unenrolledProgram: List<Program>?
        get() = programs?.programs?.filter { program: Program ->
            val statusID = program.current_status?.status_id ?: 0
            statusID == Constants.ABANDONED_STATUSID || statusID == Constants.UNENROLLED_STATUSID || statusID == Constants.AWATING_ENROLLMENT_STATUSID
        }

    /**
     * Whether the program with the current program ID stored in [RPMState] is active.
     */
    override val currentActiveProgramExist: Boolean
        get() {
            // When no program has the current ID, the status falls back to 0 and goes through the
            // same test as activePrograms.
            val program = programs?.programs?.find { it.id == RPMState.currentProgramID }
            val statusID = program?.current_status?.status_id ?: 0
            return statusID >= Constants.PATIENT_CONSENT_STATUSID && statusID != Constants.ABANDONED_STATUSID && statusID != Constants.UNENROLLED_STATUSID && statusID != Constants.AWATING_ENROLLMENT_STATUSID
        }

    override val currentInActiveProgramExist: Boolean
        get() {
            val program = programs?.programs?.find { it.id == RPMState.currentProgramID }
            val statusID = program?.current_status?.status_id
            // Returns false when no program has the current ID.
            return (statusID == Constants.ABANDONED_STATUSID || statusID == Constants.UNENROLLED_STATUSID || statusID == Constants.AWATING_ENROLLMENT_STATUSID) && program != null
        }

    override val isCurrentPatientConsentOrDeviceAccountSync: Boolean
        get() {
            val program = programs?.programs?.find { it.id == RPMState.currentProgramID }
            val statusID =  program?.current_status?.status_id
            // A missing program or status gives a null statusID, which matches neither constant,
            // so the result is false.
            return statusID == Constants.PATIENT_CONSENT_STATUSID || statusID == Constants.DEVICE_ACCOUNT_SYNCED_STATUSID
        }


    override fun getProgramIdsByMeasurementType(measurementType: String): Set<Int> {
        // Returns an empty set, not null, when there are no programs or no active program supports
        // the type.
        return getActiveProgramsByMeasurementType(measurementType)?.map { it.id }?.toSet() ?: setOf()
    }


    /**
     * Retrieve the program with the given programID
     *
     * @return the matching Program, or null if none is stored
     */
    override fun getByProgramId(programID: Int): Program? {
       // The first program with this ID is returned, whatever its status.
       return  programs?.programs?.find { it.id == programID }
    }

    override fun getMeasurementsByProgramId(programId: Int): List<MeasurementType>? {
        return programs?.programs?.find { it.id == programId }?.measurement_types
    }

    override fun getProgramByType(programType: String): Program? {
        // Considers every stored program regardless of status, unlike getProgramByMeasurementType.
        // A program whose measurement types map to no ProgramType never matches, because a null
        // name does not equal the given type. The current program ID from RPMState is used to
        // choose among the matches.
        return programs?.programs?.filter { ProgramType.getTypeByMeasurementTypes(it.measurement_types)?.programName.equals(programType)}?.findCurrentOrMostRecentProgram(RPMState.currentProgramID)
    }

    override fun getProgramByMeasurementType(measurementType: String): Program? {
        // Only active programs supporting the type are candidates, and the current program ID from
        // RPMState is used to choose among them.
        return getActiveProgramsByMeasurementType(measurementType)?.findCurrentOrMostRecentProgram(RPMState.currentProgramID)
    }

    override fun updateProgramLastSyncTime(programId: Int, uploadedDate: String, measurementType: String) {
        val programs = this.programs
        // The upload time is written to every measurement type with this name in every stored
        // program. All programs are then saved together.
        programs?.programs?.flatMap { it.measurement_types ?: listOf() }?.filter {it.name == measurementType }?.forEach { mt -> mt.last_uploaded_at = uploadedDate }
      programs?.let { enrollmentDao.updateProgram(it) }
    }

    override suspend fun startSession() {
        // The Belnovel session is built from the organization ID, user ID and mobile token stored
        // on the local user.
        val user = enrollmentDao.getUserInfo()
        // Passes the stored user's organization ID, user ID and mobile token to the overload
        // below.
        startSession(
            com.belnovel.mobile.User(
                user.belnovel_org_id, user.belnovel_user_id,
                user.belnovel_mobile_token
            )
        )
    }

    override suspend fun startSession(user: com.belnovel.mobile.User) {
        // Starts the session on the Belnovel singleton; isSameUserLoggingIn later checks that
        // singleton's user.
        com.belnovel.mobile.Session.getInstance().startSessionWithUser(user)
    }

    override fun isRecordExist(record: Record): Boolean {
        // Searches the entries of every measurement in the stored log for one whose ID equals
        // record.recordID. Returns false when no log or measurements are stored.
        return logEntity?.measurements?.flatMap { it.entries }?.any { it.id == record.recordID } ?: false
    }
    override fun isRecordIn24Hours(record: Record?): Boolean {
        // Compares the record time with one day before now. A null record falls back to a time one
        // year ago, so the result is false. For example, a record from 10 hours ago is later than
        // the cutoff, so the result is true.
        return (addDays(Date(), -1).time < (record?.timestamp ?: addYears(Date(), -1)).time)
    }

    override fun isSameUserLoggingIn(region: String?, guid: String?): Boolean {
        // Looks up a stored user by region and guid; the result may be null.
        val user = enrollmentDao.isSameUserLoggingIn(region, guid)
        // Both region and guid must match the stored user, and a Belnovel session user must already
        // exist. The guid comparison is against the argument, so a null guid matches a user with a
        // null guid.
        return user?.guid == guid && user?.region == region && com.belnovel.mobile.Session.getInstance().user != null
    }

}
