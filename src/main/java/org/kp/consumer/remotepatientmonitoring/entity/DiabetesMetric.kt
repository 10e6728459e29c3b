/*
 * Maps glucose metric tags to enum constants by exact tag lookup.
 */
package org.kp.consumer.remotepatientmonitoring.entity

enum class DiabetesMetric(val metricsTag:String) {
    PREMEAL("premeal_glucose"),
    POSTMEAL("postmeal_glucose"),
    UNKNOWN("blood_glucose");

    companion object{
        fun getMetric(metricsTag: String): DiabetesMetric? {
            for (value in DiabetesMetric.values()) {
                if (value.metricsTag == metricsTag) return value
            }
            // A tag with no exact, case-sensitive match gives null, not UNKNOWN.
            return null
        }
    }
}
