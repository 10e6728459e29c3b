/*
 * Holds a program's target thresholds per metric: blood pressure goals are plain strings, and the
 * others are threshold objects defaulting empty.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class Goals(
    val diastolic: String = "",
    val systolic: String = "",
    val glucose: GoalThresholds = GoalThresholds(),
    val body_weight: GoalThresholds = GoalThresholds(),
    val spo2: GoalThresholds = GoalThresholds(),
    val postmeal_glucose: PostmealGlucose = PostmealGlucose(),
    val premeal_glucose: PremealGlucose = PremealGlucose()
)
