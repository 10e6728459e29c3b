/*
 * Maps reading-interpretation text, such as "Hyper", to enum constants by exact lookup.
 */
package org.kp.consumer.remotepatientmonitoring.entity

enum class DiabetesReadingInterpretation(val readingInterpretation:String) {
    HYPER("Hyper"),
    HYPO("Hypo"),
    NORMAL("Normal");

    companion object{
        fun getReadingInterpretation(readingInterpretation: String): DiabetesReadingInterpretation? {
            for (value in DiabetesReadingInterpretation.values()) {
                // Case-sensitive, so "hyper" does not match HYPER.
                if (value.readingInterpretation == readingInterpretation) return value
            }
            // Unmatched text gives null.
            return null
        }
    }
}
