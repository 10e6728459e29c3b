/*
 * Keeps the RPM app's state in one SharedPreferences file, "RPM_PREF", under fixed string keys, so
 * that it survives process restarts. Each getter reads its key through PreferenceHelper and falls
 * back to a default when the key is absent: an empty string, 0, false, or true for the
 * first-time-init flag. Setters write straight through, and a few of them fill a group of related
 * keys in one call. setCurrentProgram stores the program fields, and setCurrentPeripheral stores
 * the device fields. clearLastProgram and clearFilterStates reset those groups and the filter keys
 * to empty or zero values.
 */
package org.kp.consumer.remotepatientmonitoring.util.preference

import android.content.SharedPreferences
import com.google.gson.Gson
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication
import org.kp.consumer.remotepatientmonitoring.entity.Device
import org.kp.consumer.remotepatientmonitoring.entity.Program
import org.kp.consumer.remotepatientmonitoring.entity.ProgramMeasurementType
import org.kp.consumer.remotepatientmonitoring.entity.ProgramType
import org.kp.consumer.remotepatientmonitoring.entity.UserEnrollmentProgram
import org.kp.consumer.remotepatientmonitoring.util.RPMBluetoothUtil

/**
 * Object that tracks RPM application state
 */
object RPMState {
    /******************************************************************************
     **************** User information state ******************
     *******************************************************************************/
    val displayNames: String
        get() = PreferenceHelper.get<String>(sharedPref, "DISPLAY_NAMES") ?: ""

    /**
     * Stores the given string under DISPLAY_NAMES, which the displayNames getter reads back,
     * returning "" when the key is absent.
     */
    fun setDisplayNames(locale: String?) = with(sharedPref) {
        PreferenceHelper.set(this, "DISPLAY_NAMES", locale)
    }

    val currentUser: UserEnrollmentProgram
        get() {
            // Reads the enrollment stored as raw JSON by setCurrentUser. A missing key becomes "",
            // for which Gson returns null, so the fallback below supplies a default
            // UserEnrollmentProgram.
            val json = PreferenceHelper.get<String>(sharedPref, "CURRENT_JSON") ?: ""
            // A fresh object is parsed on every access, so changing the returned instance does not
            // change what is stored; call setCurrentUser with new JSON to update it.
            return Gson().fromJson(json, UserEnrollmentProgram::class.java) ?: UserEnrollmentProgram()
        }

    /**
     * Expects the serialized UserEnrollmentProgram JSON that the currentUser getter parses.
     */
    fun setCurrentUser(currentUserJson: String?) = with(sharedPref) {
        PreferenceHelper.set(this, "CURRENT_JSON", currentUserJson)
    }

    val locale: String
        get() = PreferenceHelper.get<String>(sharedPref, "CURRENT_LOCALE") ?: ""

    /**
     * Writes CURRENT_LOCALE, which the locale getter returns as "" when it is unset.
     */
    fun setLocale(locale: String?) = with(sharedPref) {
        PreferenceHelper.set(this, "CURRENT_LOCALE", locale)
    }

    /******************************************************************************
     **************** Program information state ******************
     *******************************************************************************/
    val currentProgramID: Int
        get() = PreferenceHelper.get<Int>(sharedPref, "CURRENT_PROGRAM_ID") ?: 0

    val currentProgramName: String
        get() = PreferenceHelper.get<String>(sharedPref, "CURRENT_PROGRAM_NAME") ?: ""

    /**
     * Copies the program's id, name and current status id into separate keys, then derives and
     * stores the program type. Later reads of currentProgramID, currentProgramName,
     * currentStatusID and programType therefore all describe the same program.
     */
    fun setCurrentProgram(program: Program) = with(sharedPref) {
        PreferenceHelper.set(this, "CURRENT_PROGRAM_ID", program.id)
        PreferenceHelper.set(this, "CURRENT_PROGRAM_NAME", program.program_name)
        PreferenceHelper.set(this, "CURRENT_STATUS_ID", program.current_status.status_id)
        currentStatusID = program.current_status.status_id
        // Must follow the writes above so that the stored program type matches the program just
        // saved; it is the only writer of CURRENT_PROGRAM.
        setProgramType(program)
    }

    /**
     * Readable and writable on its own, so the status can change without re-saving the whole
     * program; reads 0 when unset.
     */
    var currentStatusID: Int
        get() = PreferenceHelper.get<Int>(sharedPref, "CURRENT_STATUS_ID") ?: 0
        set(statusID) {
            PreferenceHelper.set(sharedPref, "CURRENT_STATUS_ID", statusID)
        }

    /**
     * Nullable because ProgramType.getType receives "" when CURRENT_PROGRAM was never written or
     * was cleared.
     */
    val programType: ProgramType?
        get() = ProgramType.getType(PreferenceHelper.get<String>(sharedPref, "CURRENT_PROGRAM") ?: "")

    private fun setProgramType(program: Program) = with(sharedPref) {
        // Stores the type's programName rather than the enum itself, and programType maps that
        // name back through ProgramType.getType.
        PreferenceHelper.set(this, "CURRENT_PROGRAM", ProgramType.getTypeByProgram(program).programName)
    }

    /******************************************************************************
     **************** Connected Device State ******************
     *******************************************************************************/
    val currentPeripheralID: Int
        get() = PreferenceHelper.get<Int>(sharedPref, "PERIHERAL_ID") ?: 0

    val currentPeripheralName: String
        get() = PreferenceHelper.get<String>(sharedPref, "PERIHERAL_NAME") ?: ""

    /**
     * Writes three keys from one Device: the peripheral id, a display name, and the model as
     * device info. For manufacturer "A" and model "B", deviceName becomes "A B" and deviceInfo
     * becomes "B".
     */
    fun setCurrentPeripheral(device: Device?) = with(sharedPref) {
        PreferenceHelper.set(this, "PERIHERAL_ID", device?.peripheral_id)
        setDeviceName(device?.manufacturer + " " + device?.model)
        setDeviceInfo(device?.model)
    }

    /**
     * Resets every program, peripheral, device, source and measurement-type key that the setters
     * above fill. String keys become "" and numeric keys become 0, so the getters afterward return
     * the same values as on a fresh install.
     */
    fun clearLastProgram() {
        PreferenceHelper.set(sharedPref, "CURRENT_PROGRAM_ID", 0)
        PreferenceHelper.set(sharedPref, "CURRENT_PROGRAM_NAME", "")
        PreferenceHelper.set(sharedPref, "CURRENT_STATUS_ID", "")
        PreferenceHelper.set(sharedPref, "CURRENT_PROGRAM", "")
        PreferenceHelper.set(sharedPref, "PERIHERAL_ID", 0)
        PreferenceHelper.set(sharedPref, "CURRENT_DEVICE_NAME", "")
        PreferenceHelper.set(sharedPref, "CURRENT_DEVICE_INFO", "")
        PreferenceHelper.set(sharedPref, "CURRENT_STATUS_ID", 0)
        PreferenceHelper.set(sharedPref, "CURRENT_SOURCE_NAME", "")
        PreferenceHelper.set(sharedPref, "KEY_CURRENT_MESAUREMENT_TYPE_NAME", "")
    }

    /**
     * Resets the reading-filter keys, setting strings to "" and the date bounds to 0L. No getter
     * in this object reads these keys.
     */
    fun clearFilterStates() {
        PreferenceHelper.set(sharedPref, "KEY_READING_RANGE", "")
        PreferenceHelper.set(sharedPref, "KEY_MEAL_TAG", "")
        PreferenceHelper.set(sharedPref, "KEY_MEASUREMENT_TYPE", "")
        PreferenceHelper.set(sharedPref, "KEY_MIN_DATE", 0L)
        PreferenceHelper.set(sharedPref, "KEY_MAX_DATE", 0L)
        PreferenceHelper.set(sharedPref, "KEY_MAX_DATE_START_OF_DAY", 0L)
        PreferenceHelper.set(sharedPref, "KEY_MIN_START_DATE", 0L)
        PreferenceHelper.set(sharedPref, "KEY_MIN_END_DATE", 0L)
    }

    /**
     * Private because setCurrentPeripheral is the only caller, which keeps the name in step with
     * the peripheral id.
     */
    private fun setDeviceName(deviceName: String) = with(sharedPref) {
        PreferenceHelper.set(this, "CURRENT_DEVICE_NAME", deviceName)
    }

    val deviceName: String
        get() = PreferenceHelper.get<String>(sharedPref, "CURRENT_DEVICE_NAME") ?: ""

    /**
     * Private and called only from setCurrentPeripheral, with the device model.
     */
    private fun setDeviceInfo(deviceInfo: String?) = with(sharedPref) {
        PreferenceHelper.set(this, "CURRENT_DEVICE_INFO", deviceInfo)
    }

    val deviceInfo: String
        get() = PreferenceHelper.get<String>(sharedPref, "CURRENT_DEVICE_INFO") ?: ""

    /**
     * Holds a source string written by setCurrentSourceName; clearLastProgram resets it to "".
     */
    val currentSourceName: String
        get() = PreferenceHelper.get<String>(sharedPref, "CURRENT_SOURCE_NAME") ?: ""

    fun setCurrentSourceName(sourceState: String) = with(sharedPref) {
        PreferenceHelper.set(this, "CURRENT_SOURCE_NAME", sourceState)
    }

    /**
     * Converts the stored typeName back into a ProgramMeasurementType, passing "" when the key is
     * unset or cleared.
     */
    val currentMeasurementType: ProgramMeasurementType
        get() = ProgramMeasurementType.getType(
            PreferenceHelper.get<String>(sharedPref, "KEY_CURRENT_MESAUREMENT_TYPE_NAME") ?: ""
        )

    /**
     * Persists only the type's typeName, which currentMeasurementType converts back.
     */
    fun setCurrentMeasurementType(type: ProgramMeasurementType) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_CURRENT_MESAUREMENT_TYPE_NAME", type.typeName)
    }

    /******************************************************************************
     **************** Reading State ******************
     *******************************************************************************/
    fun newReadingTakenFlag(flag: Boolean) = with(sharedPref) {
        // Sets the flag that isNewForegroundReadingTakenFlag reads.
        PreferenceHelper.set(this, "NEW_FOREGROUND_READING_TAKEN", flag)
    }

    fun isNewForegroundReadingTakenFlag(): Boolean = with(sharedPref) {
        // Passes false as a default to PreferenceHelper and applies ?: false again, so this always
        // returns a non-null result.
        PreferenceHelper.get(this, "NEW_FOREGROUND_READING_TAKEN", false) ?: false
    }


    /******************************************************************************
     **************** General App State ******************
     *******************************************************************************/
    fun setFirstTimeInit(isInit: Boolean) = with(sharedPref) {
        // Setting this to false makes isFirstTimeInit return false from then on.
        PreferenceHelper.set(this, "first_time_init_bio_auto", isInit)
    }

    fun isFirstTimeInit(): Boolean = with(sharedPref) {
        // Defaults to true, so the very first call on a fresh install reports first-time init
        // until setFirstTimeInit(false) is stored.
        PreferenceHelper.get<Boolean>(this, "first_time_init_bio_auto") ?: true
    }

    /**
     * Written by the caller on foreground and background changes; this object never updates it by
     * itself.
     */
    fun setActivityOnForeground(isOnForeground: Boolean) = with(sharedPref) {
        PreferenceHelper.set(this, "IS_ON_FOREGROUND", isOnForeground)
    }

    /**
     * Reads false when the flag was never written.
     */
    fun isActivityOnForeground(): Boolean = with(sharedPref) {
        PreferenceHelper.get(this, "IS_ON_FOREGROUND", false) ?: false
    }

    /******************************************************************************
     **************** Weight Device State ******************
     *******************************************************************************/
    val lastWeightReading: String
        get() = PreferenceHelper.get<String>(sharedPref, "KEY_LAST_WEIGHT_READING") ?: ""

    /**
     * Readings and sync times are kept as preformatted strings, and "" means nothing has been
     * recorded yet.
     */
    fun setLastWeightReading(lastValue: String) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_LAST_WEIGHT_READING", lastValue)
    }

    val lastWeightSyncTime: String
        get() = PreferenceHelper.get<String>(sharedPref, "KEY_LAST_WEIGHT_SYNC_TIME") ?: ""

    fun setLastWeightSyncTime(lastValue: String) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_LAST_WEIGHT_SYNC_TIME", lastValue)
    }

    /**
     * Unlike isDiabetesPaired, this returns the stored flag alone without checking any Bluetooth
     * bond.
     */
    fun isWeightPaired(): Boolean = with(sharedPref) {
        PreferenceHelper.get<Boolean>(this, "IS_PAIRING_WEIGHT") ?: false
    }

    fun setWeightPaired(isPaired: Boolean) = with(sharedPref) {
        PreferenceHelper.set(this, "IS_PAIRING_WEIGHT", isPaired)
    }

    /**
     * Reads false until setWeightBackground(true) is stored.
     */
    fun isWeightBackground(): Boolean = with(sharedPref) {
        PreferenceHelper.get<Boolean>(this, "BACKGROUND_SYNC_WEIGHT") ?: false
    }

    fun setWeightBackground(isBackground: Boolean) = with(sharedPref) {
        PreferenceHelper.set(this, "BACKGROUND_SYNC_WEIGHT", isBackground)
    }

    /******************************************************************************
     **************** BP Device State ******************
     *******************************************************************************/

    val lastHypertensionReading: String
        get() = PreferenceHelper.get<String>(sharedPref, "KEY_LAST_HYPERTENSION_READING") ?: ""

    /**
     * Follows the same string-storage pattern as the weight readings, with "" returned when unset.
     */
    fun setLastHypertensionReading(lastValue: String) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_LAST_HYPERTENSION_READING", lastValue)
    }

    val lastHypertensionSyncTime: String
        get() = PreferenceHelper.get<String>(sharedPref, "KEY_LAST_HYPERTENSION_SYNC_TIME") ?: ""

    fun setLastHypertensionSyncTime(lastValue: String) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_LAST_HYPERTENSION_SYNC_TIME", lastValue)
    }

    /**
     * Returns only the stored flag and makes no Bluetooth bond check.
     */
    fun isHypertensionPaired(): Boolean = with(sharedPref) {
        PreferenceHelper.get<Boolean>(this, "IS_PAIRING_HYPERTENSION") ?: false
    }

    fun setHypertensionPaired(isPaired: Boolean) = with(sharedPref) {
        PreferenceHelper.set(this, "IS_PAIRING_HYPERTENSION", isPaired)
    }

    /**
     * Reads false until setHypertensionBackground(true) is stored.
     */
    fun isHypertensionBackground(): Boolean = with(sharedPref) {
        PreferenceHelper.get<Boolean>(this, "BACKGROUND_SYNC_HYPERTENSION") ?: false
    }

    fun setHypertensionBackground(isBackground: Boolean) = with(sharedPref) {
        PreferenceHelper.set(this, "BACKGROUND_SYNC_HYPERTENSION", isBackground)
    }

    /******************************************************************************
     **************** Diabetes Device State ******************
     *******************************************************************************/

    fun isDiabetesPaired(): Boolean = with(sharedPref) {
        // Defaults to false when the key is absent, so a user who never paired goes straight to
        // the else branch.
        val isPairingUser: Boolean? = PreferenceHelper.get(this, "IS_PAIRING_DIABETES", false)
        // Both conditions must hold. Because && short-circuits, the bond check runs only when the
        // stored flag is true. If the bond is gone, this returns false even though
        // IS_PAIRING_DIABETES remains true.
        if (isPairingUser == true && RPMBluetoothUtil.isDeviceBonded("onetouch")) {
            true
        } else {
            false
        }
    }

    /**
     * Writes only the stored flag; isDiabetesPaired also needs the Bluetooth bond to report true.
     */
    fun setDiabetesPaired(isPaired: Boolean) = with(sharedPref) {
        PreferenceHelper.set(this, "IS_PAIRING_DIABETES", isPaired)
    }

    /**
     * Reads false until setDiabetesBackground(true) is stored.
     */
    fun isDiabetesBackground(): Boolean = with(sharedPref) {
        PreferenceHelper.get<Boolean>(this, "BACKGROUND_SYNC_DIABETES") ?: false
    }

    fun setDiabetesBackground(isBackground: Boolean) = with(sharedPref) {
        PreferenceHelper.set(this, "BACKGROUND_SYNC_DIABETES", isBackground)
    }

    /**
     * Stored as a string; "" means no diabetes reading has been recorded.
     */
    val lastDiabetesReading: String
        get() = PreferenceHelper.get<String>(sharedPref, "KEY_LAST_DIABETES_READING") ?: ""

    fun setLastDiabetesReading(lastValue: String) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_LAST_DIABETES_READING", lastValue)
    }

    val lastDiabetesSyncTime: String
        get() = PreferenceHelper.get<String>(sharedPref, "KEY_LAST_DIABETES_SYNC_TIME") ?: ""

    /**
     * Stores the sync time as a caller-formatted string.
     */
    fun setLastDiabetesSyncTime(lastValue: String) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_LAST_DIABETES_SYNC_TIME", lastValue)
    }

    /******************************************************************************
     **************** SPO2 Device State ******************
     *******************************************************************************/

    fun isSpO2Background(): Boolean = with(sharedPref) {
        // Reads false until setSpO2Background(true) is stored.
        PreferenceHelper.get<Boolean>(this, "BACKGROUND_SYNC_SPO2") ?: false
    }

    fun setSpO2Background(isBackground: Boolean) = with(sharedPref) {
        PreferenceHelper.set(this, "BACKGROUND_SYNC_SPO2", isBackground)
    }

    /**
     * Stored as a string; "" means no SpO2 reading has been recorded.
     */
    val lastSpO2Reading: String
        get() = PreferenceHelper.get<String>(sharedPref, "KEY_LAST_SPO2_READING") ?: ""

    fun setLastSpO2Reading(lastValue: String) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_LAST_SPO2_READING", lastValue)
    }

    val lastSPO2SyncTime: String
        get() = PreferenceHelper.get<String>(sharedPref, "KEY_LAST_SPO2_SYNC_TIME") ?: ""

    /**
     * Stores the SpO2 sync time as a caller-formatted string.
     */
    fun setLastSPO2SyncTime(lastValue: String) = with(sharedPref) {
        PreferenceHelper.set(this, "KEY_LAST_SPO2_SYNC_TIME", lastValue)
    }

    /**
     * Created lazily on the first member access, so declaring it last has no effect on the other
     * members. The first access reads RPMApplication.appContext, so it has to happen after that
     * context is set.
     */
    private val sharedPref: SharedPreferences by lazy {
        PreferenceHelper.customPrefs(
            RPMApplication.appContext,
            "RPM_PREF"
        )
    }
}
