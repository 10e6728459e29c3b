/*
 * Holds one SpO2 reading, with its pulse, units, interpretation, notes and time as strings, behind
 * the SpO2BiometricReading type. The hand-written equals, hashCode and toString use all eight
 * properties in declaration order, which keeps equals and hashCode consistent.
 */
package org.kp.consumer.remotepatientmonitoring.model

import java.io.Serializable
import org.kp.consumer.remotepatientmonitoring.entity.SpO2BiometricReading

data class SpO2ReadingGraph(
    override var id: String = "",
    override var value: String,
    override var pulse: String,
    override var reading_interpretation: String,
    override var unit: String,
    override var unit_pulse: String,
    override var user_notes: String,
    override var time: String
) : Serializable, SpO2BiometricReading {

    /**
     * The same reference returns true at once; otherwise only another SpO2ReadingGraph whose eight
     * strings are all equal matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is SpO2ReadingGraph) {
                val spO2ReadingGraph = other
                return (id == spO2ReadingGraph.id && value == spO2ReadingGraph.value && pulse == spO2ReadingGraph.pulse && reading_interpretation == spO2ReadingGraph.reading_interpretation && unit == spO2ReadingGraph.unit && unit_pulse == spO2ReadingGraph.unit_pulse && user_notes == spO2ReadingGraph.user_notes && time == spO2ReadingGraph.time)
            }
            return false
        }
        return true
    }

    /**
     * Every property is a var, so changing one after the object is used as a hash key changes this
     * value and lookups miss it.
     */
    override fun hashCode(): Int {
        val hashCode = id.hashCode()
        val hashCode2 = value.hashCode()
        val hashCode3 = pulse.hashCode()
        val hashCode4 = reading_interpretation.hashCode()
        val hashCode5 = unit.hashCode()
        val hashCode6 = unit_pulse.hashCode()
        // Integer multiplication here can overflow and wrap silently, which hashing allows.
        return ((((((hashCode * 31 + hashCode2) * 31 + hashCode3) * 31 + hashCode4) * 31 + hashCode5) * 31 + hashCode6) * 31 + user_notes.hashCode()) * 31 + time.hashCode()
    }

    override fun toString(): String {
        return "SpO2ReadingGraph(id=" + id + ", value=" + value + ", pulse=" + pulse + ", reading_interpretation=" + reading_interpretation + ", unit=" + unit + ", unit_pulse=" + unit_pulse + ", user_notes=" + user_notes + ", time=" + time + ")"
    }
}
