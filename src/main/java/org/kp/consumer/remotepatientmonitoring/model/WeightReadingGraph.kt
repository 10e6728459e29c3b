/*
 * Holds one weight reading as read-only strings behind the WeightBiometricReading type. Equality,
 * hash code and text are hand-written over all six properties in declaration order, so objects
 * that are equal also share a hash code.
 */
package org.kp.consumer.remotepatientmonitoring.model

import java.io.Serializable
import org.kp.consumer.remotepatientmonitoring.entity.WeightBiometricReading

data class WeightReadingGraph(
    override val id: String,
    override val time: String,
    override val value: String,
    override val metric_type: String,
    override val user_notes: String,
    override val reading_interpretation: String
) : Serializable, WeightBiometricReading {

    /**
     * Identity returns true at once; otherwise only another WeightReadingGraph whose six strings
     * are all equal matches.
     */
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other is WeightReadingGraph) {
                val weightReadingGraph = other
                return (id == weightReadingGraph.id && time == weightReadingGraph.time
                        && value == weightReadingGraph.value && metric_type == weightReadingGraph.metric_type
                        && user_notes == weightReadingGraph.user_notes
                        && reading_interpretation == weightReadingGraph.reading_interpretation)
            }
            return false
        }
        return true
    }

    /**
     * Folds each property's hash in order as h = h * 31 + next; for values hashing to 1 and 2 the
     * first step gives 1 * 31 + 2 = 33, and overflow wraps silently.
     */
    override fun hashCode(): Int {
        val hashCode = id.hashCode()
        val hashCode2 = time.hashCode()
        val hashCode3 = value.hashCode()
        val hashCode4 = metric_type.hashCode()
        return (((((((hashCode * 31) + hashCode2) * 31) + hashCode3) * 31)
                + hashCode4) * 31 + user_notes.hashCode()) * 31 + reading_interpretation.hashCode()
    }

    override fun toString(): String {
        return "WeightReadingGraph(id=$id, time=$time, value=$value, " +
                "metric_type=$metric_type, user_notes=$user_notes, " +
                "reading_interpretation=$reading_interpretation)"
    }
}
