/*
 * Connects screens to sign-in through SessionController and to an IUserRepository for the user,
 * programs, devices, content, logs and records. Sign-in results go to the shared data LiveData:
 * first Loading, then Success or Failure. Each load method instead returns a new LiveData that
 * emits Loading and then the repository's Resource. Most local reads and writes wrap the
 * repository call in runBlocking on Dispatchers.IO, so they return only after the call finishes.
 * insertContent and most deletes launch in viewModelScope and return a Job, and onCleared cancels
 * what is still running there.
 */
package org.kp.consumer.remotepatientmonitoring.viewmodel

import androidx.annotation.UiThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.liveData
import com.google.gson.JsonObject
import com.belnovel.mobile.record.Record
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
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
import org.kp.consumer.remotepatientmonitoring.repo.IUserRepository
import org.kp.consumer.remotepatientmonitoring.util.KPLog
import org.kp.consumer.remotepatientmonitoring.util.SessionUtility
import org.kp.mdk.kpconsumerauth.controller.SessionController
import org.kp.mdk.kpconsumerauth.model.AuthenticationHandler
import org.kp.mdk.kpconsumerauth.model.Credentials
import org.kp.mdk.kpconsumerauth.model.EventHandler
import org.kp.mdk.kpconsumerauth.model.LoginMode
import org.kp.mdk.kpconsumerauth.model.Session
import org.kp.mdk.kpconsumerauth.model.error.AuthError
import java.util.Locale

/**
 * Every operation is passed to repository; the only state held here is data and the userLiveData
 * reference taken at construction.
 */
class UserViewModel(internal val repository: IUserRepository) : ViewModel() {

    /**
     * Written only by authenticate: Loading at the start, then Success with the signed-in user's
     * names, guid and region, or Failure with the error text. Because it is a var, assigning a new
     * instance would leave current observers on the old one.
     */
    var data = MutableLiveData<Resource<UserEnrollmentProgram>>()

    /**
     * Read once at construction, so it keeps whatever repository.userLv held at that moment,
     * including null.
     */
    internal val userLiveData: LiveData<UserEnrollmentProgram>? = repository.userLv

    /**
     * Must run on the main thread: data.value is set directly here and in the success and failure
     * callbacks, and LiveData allows setValue only on the main thread.
     */
    @UiThread
    fun authenticate(userName: String, password: String, loginMode: LoginMode, eventHandler: EventHandler) {
        // Set before the request, so observers see Loading until one of the three callbacks below
        // replaces it.
        data.value = Resource.Loading()
        val credentials = Credentials(userName, password)
        SessionController.authenticate(credentials, loginMode, object : AuthenticationHandler {
            override fun success(newSession: Session) {
                KPLog.d("RPM", "Login SUCCESS: ")


                //store the session, and update UI

                newSession.token?.let { SessionUtility.storeToken(it) }
                // The blank fallbacks feed only the log line and storeGUID. userInfo below copies
                // the raw nullable fields, so its guid and region stay null when the session has
                // no user, while a GUID is still stored.
                val guid = newSession.user?.guid ?: ""
                val region = newSession.user?.region ?: ""
                KPLog.d("RPM", "guid: $guid Region: $region")
                val userInfo = UserEnrollmentProgram().apply {
                    firstName = newSession.user?.firstName
                    lastName = newSession.user?.lastName
                    this.guid = newSession.user?.guid
                    this.region = newSession.user?.region
                }
                SessionUtility.storeGUID(guid)
                // Success carries the user built from the session. This method does not write that
                // user to the repository; insertUser is the separate call that does.
                data.value = Resource.Success(userInfo)
            }

            override fun failure(authError: AuthError) {
                KPLog.d("RPM", "Login failed: ${authError.code} ${authError.description}")
                // Observers get only the description; the error code reaches just the debug log.
                data.value = Resource.Failure(authError.description)
            }

            override fun canceled() {
                // postValue queues the update for the main thread. So unlike the other two
                // outcomes, this one may come from any thread, and observers receive it
                // asynchronously.
                data.postValue(Resource.Failure("Authentication Cancelled"))
            }
        })
    }


    /**
     * Blocks the caller until the repository has stored the device under programName; the insert
     * runs on Dispatchers.IO while runBlocking waits.
     */
    fun insertDevice(device: DeviceEntity, programName: String) {
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.insertDevice(device, programName)
        }
    }

    @UiThread
    fun loadBelnovelPairingStatus(
        user: UserEnrollmentProgram,
        programId: Int,
        bodyMessage: JsonObject
    ): LiveData<Resource<EnrollmentSourceEntity>> {

        // Each call builds a new LiveData whose block runs on Dispatchers.IO once it has an active
        // observer. Calling this twice runs the repository call twice. Observers get Loading
        // first, then the repository's Resource unchanged.
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {

            emit(Resource.Loading())
            emit(repository.loadBelnovelPairingStatus(user, programId, bodyMessage))


        }
    }


    fun postBelnovelStatus(
        user: UserEnrollmentProgram,
        programId: Int
    ): LiveData<Resource<EnrollEntity>> {
        // Same Loading-then-result pattern; only user and programId are passed on, with no request
        // body.
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.Loading())
            emit(repository.postEnrollStatus(user, programId))
        }
    }

    fun postBelnovelStatusUnEnroll(
        user: UserEnrollmentProgram,
        bodyMessage: JsonObject,
        programId: Int
    ): LiveData<Resource<EnrollEntity>> {
        // This method takes bodyMessage before programId, but the repository call takes programId
        // before bodyMessage.
        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.Loading())
            emit(repository.postUnEnrollStatus(user, programId, bodyMessage))
        }
    }

    /**
     * The getters below share one pattern. runBlocking joins viewModelScope's context with
     * Dispatchers.IO, so the repository read runs on an IO thread while the calling thread waits,
     * and the value is returned directly instead of through LiveData.
     */
    fun getContent(): ContentEntity =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getContent()
        }

    fun getDevices(): List<DeviceEntity> =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getDevices()
        }

    /**
     * Passes the repository's nullable result through unchanged, unlike getDeviceByPeripheralID,
     * which substitutes a placeholder entity.
     */
    fun getDeviceByMeasurementType(type: String): DeviceEntity? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getDevicesByMeasurementType(type)
        }

    fun getDevicesByProgramID(programID: Int): List<DeviceEntity> =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getDevicesByProgramID(programID)
        }

    /**
     * The measurement type list is passed as given; an empty list also goes to the repository,
     * since nothing here short-circuits it.
     */
    fun getUnpairedDevicesByProgramID(
        list: List<MeasurementType>,
        programID: Int
    ): List<DeviceEntity> =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getUnpairedDevicesByProgramID(list, programID)
        }


    /**
     * Reads a repository property rather than calling a method, but the getter still runs on the
     * IO thread inside runBlocking.
     */
    fun getLogEntity(): LogEntity? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) { repository.logEntity }

    fun getPrograms(): Programs? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) { repository.programs }

    fun getByProgramId(programID: Int): Program? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getByProgramId(programID)
        }

    fun getMeasurementsByProgramId(programID: Int): List<MeasurementType>? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getMeasurementsByProgramId(programID)
        }

    /**
     * The Boolean checks and list getters below read repository properties.
     * getInActiveProgramExist returns the list from inActiveProgramExist, while
     * getCurrentInActiveProgramExist returns the Boolean from currentInActiveProgramExist.
     */
    fun getCurrentActiveProgramExist(): Boolean = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.currentActiveProgramExist
    }

    fun getCurrentInActiveProgramExist(): Boolean = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.currentInActiveProgramExist
    }


    fun getActivePrograms(): List<Program>? = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.activePrograms
    }

    fun getActiveProgramsByMeasurementType(measurementType: String): List<Program>? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getActiveProgramsByMeasurementType(measurementType)
        }

    fun getInActiveProgramExist(): List<Program>? = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.inActiveProgramExist
    }

    fun getPendingPrograms(): List<Program>? = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.pendingPrograms
    }


    fun getPatientConsent(): List<Program>? = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.patientConsent
    }

    fun getPatientConsentOrDeviceAccountSync(): List<Program>? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.patientConsentOrDeviceAccountSync
        }

    fun getIntialDataUploadProgramExist(): List<Program>? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.intialDataUploadProgramExist
        }

    fun getUnenrolledProgram(): List<Program>? = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.unenrolledProgram
    }

    fun isCurrentPatientConsentOrDeviceAccountSync(): Boolean =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.isCurrentPatientConsentOrDeviceAccountSync
        }

    fun getProgramByMeasurementType(measurementType: String): Program? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getProgramByMeasurementType(measurementType)
        }

    fun getProgramByType(programType: String): Program? = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.getProgramByType(programType)
    }

    fun getProgramIdsByMeasurementType(measurementType: String): Set<Int>? =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.getProgramIdsByMeasurementType(measurementType)
        }

    fun getDeviceByPeripheralID(peripheralID: Int): DeviceEntity =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            // A missing peripheral never yields null here: callers get a placeholder entity whose
            // deviceName is "device_not_found" and must check that name rather than null.
            repository.getDevicesByPeripheralID(peripheralID) ?: DeviceEntity(deviceName = "device_not_found")
        }

    fun getUser(): UserEnrollmentProgram =
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) { repository.user }

    fun loadContent(user: UserEnrollmentProgram, programID: Int): LiveData<Resource<ContentEntity>> {

        return liveData(viewModelScope.coroutineContext + Dispatchers.IO) {

            emit(Resource.Loading())
            emit(repository.loadContent(user, programID))
        }
    }

    /**
     * locale is nullable and passed on unchanged, unlike loadLogBook, which derives its own locale
     * from the device default.
     */
    fun loadGraphData(
        user: UserEnrollmentProgram,
        programId: Int,
        timestampValue: Long,
        processBy: String,
        locale: String?
    ): LiveData<Resource<GraphEntity>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {

            emit(Resource.Loading())
            emit(repository.loadGraphData( user,programId, timestampValue, processBy, locale))
        }

    fun loadSnapshotGraphData(
        user: UserEnrollmentProgram,
        programId: Int,
        timestampValue: Long
    ): LiveData<Resource<SnapshotGraphEntity>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.Loading())
            emit(repository.loadSnapshotGraphData( user, programId, timestampValue))
        }

    fun loadLogBook(
        user: UserEnrollmentProgram,
        programId: Int,
        userType: Long,
        pageValue: Long
    ): LiveData<Resource<LogEntity>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.Loading())
            // Example: a default locale of Spanish in Mexico gives the tag "es-MX". That becomes
            // "es_MX", then "es_" after take(3), and maps to es_MX.
            val language = Locale.getDefault().toLanguageTag()
            // Only a Spanish tag with a region or script part maps to es_MX. "es-419" gives "es_"
            // and maps there, but a bare "es" stays "es" and falls to en_US, as does every other
            // language.
            val locale = when (language.replace("-", "_").take(3)){
                "es_" -> "es_MX"
                else -> "en_US"
            }

            // userType and pageValue are passed on as given; no range check is done here.
            emit(repository.loadLogBook( user, programId, userType, pageValue, locale))
        }

    /**
     * Emits Loading, then the LocaleEntity Resource that the repository's locale call returns for
     * this user and body.
     */
    fun loadValdicLocale(
        user: UserEnrollmentProgram,
        bodyMessage: JsonObject
    ): LiveData<Resource<LocaleEntity>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.Loading())
            emit(repository.loadBelnovelLocale( user, bodyMessage))
        }

    /**
     * Returns at once with the launched Job. A getContent call made before that Job completes may
     * not see this content, so join it when order matters.
     */
    fun insertContent(programs: ContentEntity): Job = viewModelScope.launch(Dispatchers.IO) {
        repository.insertContent(programs)
    }

    fun insertPrograms(programs: Programs) {
        // Unlike insertContent, this blocks, so the repository write has finished when
        // insertPrograms returns.
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) { repository.insertPrograms(programs) }
    }

    fun insertLogEntity(logEntity: LogEntity) {
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) { repository.insertLogEntity(logEntity) }
    }

    /**
     * Calls the repository directly on the caller's thread, with no dispatcher or coroutine, so
     * any blocking work the repository does happens on that thread.
     */
    fun insertUser(category: UserEnrollmentProgram) {
        repository.insertUser(category)
    }

    /**
     * deleteUser, deleteContent, deletePrograms and deleteLogEntity launch and return a Job
     * without waiting; deleteDevices blocks until done.
     */
    fun deleteUser() = viewModelScope.launch(Dispatchers.IO) {
        with(repository) {
            // Inside with, deleteUser() resolves to repository.deleteUser, the innermost receiver,
            // not to this view model's own deleteUser, so there is no recursion; the same holds
            // for the other deletes.
            deleteUser()
        }
    }

    fun deleteContent() = viewModelScope.launch(Dispatchers.IO) {
        with(repository) {
            deleteContent()
        }
    }

    /**
     * The only delete that blocks the caller until the repository finishes.
     */
    fun deleteDevices() {
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            with(repository) {
                deleteDevices()
            }
        }
    }


    fun deletePrograms() = viewModelScope.launch(Dispatchers.IO) {
        with(repository) {
            deletePrograms()
        }
    }

    fun deleteLogEntity() = viewModelScope.launch(Dispatchers.IO) {
        with(repository) {
            deleteLogEntity()
        }
    }

    /**
     * Blocks until the repository applies statusID to programID; both are passed through without
     * checks.
     */
    fun updateProgramStatus(programID: Int, statusID: Int) {
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.updateProgramStatus(programID, statusID)
        }
    }

    /**
     * programId is a String here, while the other methods take Int program IDs; it is passed on as
     * given.
     */
    fun updateDevicePairingStatus(deviceName: String, isPaired: Boolean, programId: String) {
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.updateDevicePairingStatus(
                deviceName,
                isPaired,
                programId
            )
        }

    }

    /**
     * Blocks until the repository records uploadedTime for this program and measurement type; the
     * time string is passed on without parsing.
     */
    fun updateProgramLastSyncTime(programID: Int, uploadedTime: String, measurementType: String) {
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.updateProgramLastSyncTime(
                programID,
                uploadedTime,
                measurementType
            )
        }

    }

    /**
     * Cancels the coroutines still running under the scope's job, including Jobs returned by the
     * launch-based insert and deletes.
     */
    override fun onCleared() {
        this.viewModelScope.coroutineContext.cancelChildren()
    }

    /**
     * Takes the fully qualified User type, not the entity User imported above, and blocks until
     * the repository's startSession returns.
     */
    fun startSession(user: com.belnovel.mobile.User) {
        runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
            repository.startSession(user)
        }

    }

    /**
     * Blocks until the repository answers whether this record already exists.
     */
    fun isRecordExist(record: Record) :Boolean = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.isRecordExist(record)
    }

    /**
     * Accepts a null record and passes it on; how null is answered is left to the repository.
     */
    fun isRecordIn24Hours(record: Record?) : Boolean = runBlocking(viewModelScope.coroutineContext + Dispatchers.IO) {
        repository.isRecordIn24Hours(record)
    }

    /**
     * Checks if the same user is logging in or not
     */
    suspend fun isSameUserLoggingIn(userEnrollmentProgram: UserEnrollmentProgram): Boolean {
        var sameUserLoggedIn = false
        // Suspends on Dispatchers.IO instead of blocking a thread. region and guid are passed in
        // that order, and either may be null as UserEnrollmentProgram fields.
        withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
            sameUserLoggedIn = repository.isSameUserLoggingIn(userEnrollmentProgram.region, userEnrollmentProgram.guid)
        }
        // withContext returns only after its block finishes, so this reads the repository's answer
        // rather than the initial false.
        return sameUserLoggedIn
    }

    /**
     * Loads program info for the user with the same Loading-then-result emission; nothing here
     * stores the result, which insertPrograms does separately.
     */
    fun loadBelnovelProgramInfo(user: UserEnrollmentProgram): LiveData<Resource<Programs>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.Loading())
            emit(repository.loadBelnovelProgramInfo(user))
        }

    /**
     * Emits Loading, then the entity User Resource the repository returns for this user.
     */
    fun loadBelnovelUserInfo(user: UserEnrollmentProgram): LiveData<Resource<User>> =
        liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
            emit(Resource.Loading())
            emit(repository.loadBelnovelUserInfo(user))
        }
}
