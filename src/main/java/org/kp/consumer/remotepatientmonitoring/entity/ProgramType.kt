/*
 * Gives each program kind the string used for it. A kind can be looked up from that string or from
 * the measurement types a program carries. All three list-based lookups follow one rule: exactly
 * one entry is mapped through ProgramMeasurementType's ordinal, two or more give MULTI, and an
 * empty list gives UNKNOWN.
 */
package org.kp.consumer.remotepatientmonitoring.entity

enum class ProgramType(val programName: String) {
    HYPERTENSION("hypertension"),
    WEIGHT("weight"),
    DIABETES("diabetes"),
    MULTI("multi"),
    SPO2("oxygen_saturation"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Checks each constant's programName in declaration order; a null, the default argument or
         * any unmatched name falls through to UNKNOWN.
         */
        fun getType(programName: String? = ""): ProgramType {
            ProgramType.values().forEach {
                it.apply { if (programName == this.programName) return this }
            }
            return UNKNOWN
        }

        fun getTypeByMeasurementTypes(list: List<MeasurementType>): ProgramType {
            return when {
                list.size == 1 -> {
                    fromMeasurementOrdinal(ProgramMeasurementType.getType(list[0].name).ordinal)
                }

                // Two or more entries give MULTI without looking at which types they are.
                list.size >= 2 -> {
                    MULTI
                }

                else -> {
                    UNKNOWN
                }
            }
        }

        fun getTypeByMeasurements(list: List<Measurement>): ProgramType {
            return when {
                list.size == 1 -> {
                    fromMeasurementOrdinal(ProgramMeasurementType.getType(list[0].measurement_type).ordinal)
                }

                list.size >= 2 -> {
                    MULTI
                }

                else -> {
                    UNKNOWN
                }
            }
        }

        fun getTypeByProgram(program: Program): ProgramType {
            return when {
                program.measurement_types.size == 1 -> {
                    fromMeasurementOrdinal(ProgramMeasurementType.getType(program.measurement_types[0].name).ordinal)
                }

                program.measurement_types.size >= 2 -> {
                    MULTI
                }

                else -> {
                    UNKNOWN
                }
            }
        }

        // Maps a ProgramMeasurementType ordinal to the matching program type
        private fun fromMeasurementOrdinal(number: Int): ProgramType {
            // Depends on ProgramMeasurementType's declaration order: ordinals 0 to 3 map here and
            // anything else gives UNKNOWN, so reordering that enum changes these results.
            return when (number) {
                0 -> HYPERTENSION
                1 -> WEIGHT
                2 -> DIABETES
                3 -> SPO2
                else -> UNKNOWN
            }
        }
    }
}
