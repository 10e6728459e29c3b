/*
 * Wraps a single weight Entry; equality, hash code and text all delegate to that Entry, so two
 * wrappers match whenever their entries are equal.
 */
package org.kp.consumer.remotepatientmonitoring.model

import java.io.Serializable
import org.kp.consumer.remotepatientmonitoring.entity.Entry

data class WeightReading(
    var weight: Entry
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            return other is WeightReading && weight == other.weight
        }
        return true
    }

    override fun hashCode(): Int = weight.hashCode()

    override fun toString(): String = "WeightReading(weight=$weight)"
}
