/*
 * Bundles a program's chart entries with its goals and its weekly and monthly averages, each
 * defaulting to empty.
 */
package org.kp.consumer.remotepatientmonitoring.entity

data class Graph(
    val entries: List<GraphEntry> = emptyList(),
    val goals: Goals = Goals(),
    val programId: String = "",
    val weeklyAvg: WeeklyAvg = WeeklyAvg(),
    val monthlyAvg: MonthlyAvg = MonthlyAvg(),
    override val measurementType: String = ""
) : GraphEntryMeasurement
