package org.kp.consumer.remotepatientmonitoring.entity

import com.belnovel.mobile.Peripheral
import org.kp.consumer.remotepatientmonitoring.R
import org.kp.consumer.remotepatientmonitoring.application.RPMApplication

/**
 * Enum class containing Program Measurement Types
 */
enum class ProgramMeasurementType(val typeName: String) {
    /**
     * typeName is the string that getType matches against, so changing it changes which inputs map
     * to this entry.
     */
    HYPERTENSION("blood_pressure"),
    WEIGHT("weight"),
    DIABETES("blood_glucose"),
    SP02("oxygen_saturation"),
    UNKNOWN("unknown");

    /** Static class containing lookups for measurement types */
    companion object {

        /**
         * Create ProgramMeasurementType from its type name
         * @param measurementType type name of the measurement
         * @return ProgramMeasurementType, or UNKNOWN if no type matches
         */
        fun getType(measurementType: String? = ""): ProgramMeasurementType =
            values().firstOrNull {
                // The comparison is exact and case-sensitive; null or an unmatched string gives
                // UNKNOWN.
                it.typeName == measurementType
            } ?: UNKNOWN


        /**
         * Utility function for obtaining display name of peripheral
         * Display names are taken from the app's string resources
         * @param measurementType string value for Active Prog
         */
        fun getPeripheralDisplayNameFromType(measurementType: String) = when (getType(measurementType)) {
            // UNKNOWN and unmatched strings give an empty display name instead of a string
            // resource.
            ProgramMeasurementType.HYPERTENSION -> RPMApplication.appContext.getString(R.string.blood_pressure_monitor)
            ProgramMeasurementType.WEIGHT -> RPMApplication.appContext.getString(R.string.weight_scale)
            ProgramMeasurementType.DIABETES -> RPMApplication.appContext.getString(R.string.glucose_meter)
            ProgramMeasurementType.SP02 -> RPMApplication.appContext.getString(R.string.oxygen_saturation)
            else -> ""
        }

        /**
         * Gets peripheral type from program measurement type
         * @param measurementType string value for Active Prog
         * @return peripheral type
         */
        fun getPeripheralTypeFromType(measurementType: String) = when (getType(measurementType)) {
            HYPERTENSION -> Peripheral.PeripheralType.BloodPressure.getName()
            WEIGHT -> Peripheral.PeripheralType.WeightScale.getName()
            DIABETES -> Peripheral.PeripheralType.GlucoseMeter.getName()
            SP02 -> Peripheral.PeripheralType.PulseOximeter.getName()
            else -> ""
        }

        /**
         * Returns the Program Measurement Type from Program Type
         */
        fun getTypeByProgramType(programType: ProgramType?) = when (programType) {
            ProgramType.HYPERTENSION -> HYPERTENSION
            ProgramType.WEIGHT -> WEIGHT
            ProgramType.DIABETES -> DIABETES
            ProgramType.SPO2 -> SP02
            else -> UNKNOWN
        }

        /**
         * Returns the Program Measurement Type from entry metric
         */
        fun getTypeFromGraphEntry(item: GraphEntryMetricBase): ProgramMeasurementType {
            // Order matters: any non-blank body_weight wins first, so a weight entry is never read
            // as blood pressure or oxygen saturation.
            return if (!item.body_weight.isNullOrBlank()) {
                WEIGHT
            } else if ((!item.systolic.isNullOrBlank() || !item.diastolic.isNullOrBlank()) &&
                !item.pulse.isNullOrBlank()
            ) {
                // Blood pressure needs a pulse plus at least one of systolic or diastolic;
                // systolic alone without pulse falls through to the later checks.
                HYPERTENSION
            } else if (item.unit == "percent" && !item.pulse.isNullOrBlank()) {
                // Oxygen saturation is told apart from blood pressure only by the "percent" unit
                // with a pulse, and it is checked after blood pressure.
                ProgramMeasurementType.SP02
            } else {
                // Any entry matching none of the checks becomes DIABETES, including an empty
                // entry; UNKNOWN is never returned here.
                ProgramMeasurementType.DIABETES
            }
        }

        /**
         * Returns the Program Measurement Type from measurement type
         */
        fun getTypeFromPeripheralType(type: String) = when (type) {
            // This reverses getPeripheralTypeFromType, so a name made by that function maps back
            // to the same entry.
            Peripheral.PeripheralType.BloodPressure.getName() ->  HYPERTENSION
            Peripheral.PeripheralType.WeightScale.getName() -> WEIGHT
            Peripheral.PeripheralType.GlucoseMeter.getName() -> DIABETES
            Peripheral.PeripheralType.PulseOximeter.getName() -> SP02
            else -> UNKNOWN
        }
    }
}
