/*
 * Stand-in for the app's REST back end (its data side): an in-memory store of one member's
 * programs, their status, consent content and readings, seeded from seed.json. Logbook, graphs
 * and the weekly snapshot are computed from the stored readings against each program's goals.
 */
package rpmserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * One reading of a measurement type, with its values by metric (systolic, diastolic, pulse,
 * body_weight, spo2, and for glucose one of blood_glucose, premeal_glucose, postmeal_glucose).
 */
class Reading(val id: String, val measurementType: String, val time: Long, val values: Map<String, Double>, val notes: String = "")

class RpmStore(seed: JsonObject) {
    private val seedPrograms = seed.getAsJsonArray("programs").map { it.asJsonObject }
    private val userInfo = seed.getAsJsonObject("user")
    private val versions = seed.getAsJsonObject("versions")
    private val consent = seed.getAsJsonArray("consent")
    private val programs = seedPrograms.map { program(it) }
    private val readings = mutableListOf<Pair<Int, Reading>>()
    private var nextReadingId = 1
    var locale = "en_US"
        private set

    init {
        val now = System.currentTimeMillis()
        seed.getAsJsonArray("readings").map { it.asJsonObject }.forEach { r ->
            val day = Calendar.getInstance().apply {
                timeInMillis = now - TimeUnit.DAYS.toMillis(r["daysAgo"].asLong)
                set(Calendar.HOUR_OF_DAY, r["hour"].asInt)
                set(Calendar.MINUTE, 0)
            }
            val programId = r["programId"].asInt
            val values = r.getAsJsonObject("values").entrySet().associate { it.key to it.value.asDouble }
            readings += programId to Reading("r${nextReadingId++}", typeOf(programId), minOf(day.timeInMillis, now), values, r["notes"]?.asString ?: "")
        }
    }

    private fun program(seedProgram: JsonObject) = JsonObject().apply {
        addProperty("id", seedProgram["id"].asInt)
        addProperty("program_name", seedProgram["program_name"].asString)
        addProperty("content_locale", "en_US")
        addProperty("enrolling_provider_name", seedProgram["enrolling_provider_name"].asString)
        addProperty("reviewing_provider_name", seedProgram["reviewing_provider_name"].asString)
        addProperty("timezone", TimeZone.getDefault().id)
        add("goals", seedProgram["goals"])
        add("notifications", JsonArray())
        // a program measures its own type and those that it also measures
        add("measurement_types", JsonArray().apply {
            (listOf(seedProgram) + (seedProgram.getAsJsonArray("also_measures")?.map { it.asJsonObject } ?: emptyList())).forEach { measured ->
                add(measurementType(measured))
            }
        })
        setStatus(this, seedProgram["status_id"].asInt)
    }

    private fun measurementType(seedType: JsonObject) = JsonObject().apply {
        val type = seedType["measurement_type"].asString
        addProperty("name", type)
        addProperty("display_name", seedType["display_name"].asString)
        add("metric_types", JsonArray().apply { METRICS.getValue(type).forEach { add(it.first) } })
        addProperty("source", seedType["source"].asString)
        addProperty("source_connected_at", if (seedType["source"].asString.isEmpty()) null else logTime(System.currentTimeMillis()))
        addProperty("last_uploaded_at", null as String?)
        add("available_sources", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("source_name", "belnovel")
                add("devices", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("manufacturer", seedType["manufacturer"].asString)
                        addProperty("model", seedType["model"].asString)
                        addProperty("peripheral_id", seedType["peripheral_id"].asInt)
                    })
                })
            })
        })
    }

    private fun setStatus(program: JsonObject, statusId: Int) {
        program.add("current_status", JsonObject().apply {
            addProperty("status", STATUS_NAMES[statusId] ?: "")
            addProperty("status_id", statusId)
            addProperty("sub_status", "")
            addProperty("transitioned_at", logTime(System.currentTimeMillis()))
        })
    }

    private fun find(programId: Int) = programs.firstOrNull { it["id"].asInt == programId }

    private fun typeOf(programId: Int) = find(programId)!!.getAsJsonArray("measurement_types")[0].asJsonObject["name"].asString

    private fun goals(programId: Int) = seedPrograms.first { it["id"].asInt == programId }.getAsJsonObject("graph_goals")

    fun statusOf(programId: Int): Int? = find(programId)?.getAsJsonObject("current_status")?.get("status_id")?.asInt

    // ---------------------------------------------------------------- the member and the programs

    fun user() = ok().apply { add("userInfo", userInfo) }

    @Synchronized
    fun setLocale(newLocale: String) = ok().apply {
        locale = newLocale
        add("userInfo", versions.deepCopy().apply { addProperty("userLocale", newLocale) })
    }

    @Synchronized
    fun programs() = ok().apply { add("programs", JsonArray().apply { programs.forEach { add(it.deepCopy()) } }) }

    fun consent(programId: Int) = find(programId)?.let {
        ok().apply {
            add("contents", JsonArray().apply {
                consent.forEach { c -> add(c.asJsonObject.deepCopy().apply { addProperty("locale", locale) }) }
            })
        }
    }

    /**
     * The member consents: a program that is not yet enrolled (or was left) moves to 4.
     */
    @Synchronized
    fun enroll(programId: Int): JsonObject? {
        val program = find(programId) ?: return null
        if (statusOf(programId)!! !in 4..6) setStatus(program, 4)
        return ok()
    }

    @Synchronized
    fun unenroll(programId: Int, reason: String?): JsonObject? {
        val program = find(programId) ?: return null
        setStatus(program, 7)
        program.addProperty("unenroll_reason", reason ?: "")
        return ok()
    }

    /**
     * Connects a device source to one measurement type; once every type has a source, a
     * consenting program moves to 5 (device account synced).
     */
    @Synchronized
    fun setSource(programId: Int, measurementType: String?, sourceName: String?): JsonObject? {
        val program = find(programId) ?: return null
        val types = program.getAsJsonArray("measurement_types").map { it.asJsonObject }
        val type = types.firstOrNull { it["name"].asString == measurementType }
            ?: return status(2001, "Unknown measurement type $measurementType")
        if (sourceName.isNullOrEmpty()) return status(2002, "No source name")
        type.addProperty("source", sourceName)
        type.addProperty("source_connected_at", logTime(System.currentTimeMillis()))
        if (statusOf(programId) == 4 && types.all { it["source"].asString.isNotEmpty() }) setStatus(program, 5)
        return ok()
    }

    /**
     * Stores a reading of the program's member (the device-cloud upload lands here); the first
     * reading of an enrolled program moves it to 6 (initial data uploaded).
     */
    @Synchronized
    fun addReading(programId: Int, reading: Reading): Boolean {
        val program = find(programId) ?: return false
        readings += programId to reading
        program.getAsJsonArray("measurement_types").map { it.asJsonObject }
            .filter { it["name"].asString == reading.measurementType }
            .forEach { it.addProperty("last_uploaded_at", graphTime(reading.time)) }
        if (statusOf(programId) in 4..5) setStatus(program, 6)
        return true
    }

    /** Changes the note, and with [metric] the meal tag, of the reading [id]; false when there is none. */
    @Synchronized
    fun editReading(id: String, notes: String, metric: String?): Boolean {
        val i = readings.indexOfFirst { it.second.id == id }.takeIf { it >= 0 } ?: return false
        val (programId, r) = readings[i]
        readings[i] = programId to Reading(id, r.measurementType, r.time, r.values.mapKeys { (k, _) -> if (metric != null && k.endsWith("glucose")) metric else k }, notes)
        return true
    }

    fun newReadingId() = synchronized(this) { "r${nextReadingId++}" }

    // ---------------------------------------------------------------- readings and what is computed

    @Synchronized
    private fun readings(programId: Int, type: String, start: Long, end: Long) =
        readings.filter { (id, r) -> id == programId && r.measurementType == type && r.time >= start && r.time < end }
            .map { it.second }.sortedByDescending { it.time }

    private fun threshold(programId: Int, metric: String): Pair<Double?, Double?> {
        val goals = goals(programId)
        val key = if (metric == "blood_glucose") "glucose" else metric
        return when (val goal = goals[key]) {
            null -> null to null
            is JsonObject -> goal["min"]?.asString?.toDoubleOrNull() to goal["max"]?.asString?.toDoubleOrNull()
            else -> null to goal.asString.toDoubleOrNull()
        }
    }

    private fun interpretation(programId: Int, metric: String, value: Double): String {
        val (min, max) = threshold(programId, metric)
        return when {
            min != null && value < min -> "Hypo"
            max != null && value > max -> "Hyper"
            else -> "Normal"
        }
    }

    /** Hyper or Hypo when any of the reading's goal metrics is out of range. */
    private fun interpretation(programId: Int, values: Map<String, Double>): String =
        values.filterKeys { it != "pulse" }.map { (metric, v) -> interpretation(programId, metric, v) }
            .let { list -> list.firstOrNull { it == "Hyper" } ?: list.firstOrNull { it == "Hypo" } ?: "Normal" }

    /**
     * The logbook: per measurement type one entry per metric of each reading (newest first) and a
     * summary per metric.
     */
    fun measurements(programId: Int, start: Long, end: Long): JsonObject? {
        val program = find(programId) ?: return null
        // The summary card counts the readings of the last 7 days of the range asked for.
        val weekStart = end - TimeUnit.DAYS.toMillis(7)
        return ok().apply {
            add("measurements", JsonArray().apply {
                program.getAsJsonArray("measurement_types").map { it.asJsonObject["name"].asString }.forEach { type ->
                    val list = readings(programId, type, start, end)
                    add(JsonObject().apply {
                        addProperty("measurement_type", type)
                        add("metrics", JsonArray().apply {
                            METRICS.getValue(type).forEach { (metric, unit) -> add(JsonObject().apply { addProperty("metric", metric); addProperty("unit", unit) }) }
                        })
                        add("entries", JsonArray().apply {
                            list.forEach { r ->
                                val readingInterpretation = interpretation(programId, r.values)
                                r.values.forEach { (metric, v) ->
                                    add(JsonObject().apply {
                                        addProperty("id", r.id)
                                        addProperty("time", logTime(r.time))
                                        addProperty("value", number(v))
                                        addProperty("metric_type", metric)
                                        addProperty("reading_interpretation", readingInterpretation)
                                        addProperty("user_notes", r.notes)
                                    })
                                }
                            }
                        })
                        add("dashboard_summary", JsonArray().apply {
                            val week = list.filter { it.time >= weekStart }
                            week.flatMap { it.values.keys }.distinct().forEach { metric ->
                                val values = week.mapNotNull { it.values[metric] }
                                val (min, max) = threshold(programId, metric)
                                val within = values.count { interpretation(programId, metric, it) == "Normal" }
                                add(JsonObject().apply {
                                    addProperty("metric_type", metric)
                                    addProperty("average", values.average())
                                    addProperty("sum", values.sum().toInt())
                                    addProperty("total_reading", values.size)
                                    addProperty("within_range", within)
                                    addProperty("out_of_range", values.size - within)
                                    addProperty("reading_interpretation", interpretation(programId, metric, values.average()))
                                    addProperty("duration_in_days", 7)
                                    addProperty("isGoalInclusive", true)
                                    addProperty("goalMin", min ?: -1.0)
                                    addProperty("goalMax", max ?: -1.0)
                                    addProperty("goalDescription", program.getAsJsonArray("goals").map { it.asJsonObject }
                                        .firstOrNull { it["metric"].asString == metric }?.get("description")?.asString ?: "")
                                })
                            }
                        })
                    })
                }
            })
        }
    }

    /**
     * A graph from start: "day" gives one entry per reading; "week", "month" and "classic" give
     * one entry per day, averaging that day's readings, which it lists as individual readings.
     */
    fun graph(programId: Int, start: Long, processBy: String, measurementType: String?): JsonObject? {
        find(programId) ?: return null
        val type = measurementType ?: typeOf(programId)
        val end = Calendar.getInstance().apply {
            timeInMillis = start
            when (processBy) {
                "day" -> add(Calendar.DAY_OF_MONTH, 1)
                "week" -> add(Calendar.DAY_OF_MONTH, 7)
                else -> add(Calendar.MONTH, 1)
            }
        }.timeInMillis
        return ok().apply { add("graph", graphOf(programId, type, start, end, processBy == "day")) }
    }

    /** The week from start, one graph per measurement type of the program. */
    fun snapshot(programId: Int, start: Long): JsonObject? {
        val program = find(programId) ?: return null
        return ok().apply {
            add("graph", JsonArray().apply {
                program.getAsJsonArray("measurement_types").forEach {
                    add(graphOf(programId, it.asJsonObject["name"].asString, start, start + TimeUnit.DAYS.toMillis(7), false))
                }
            })
        }
    }

    private fun graphOf(programId: Int, type: String, start: Long, end: Long, perReading: Boolean): JsonObject {
        val list = readings(programId, type, start, end).reversed()
        val groups = if (perReading) list.map { listOf(it) } else list.groupBy { dayOf(it.time) }.values.toList()
        return JsonObject().apply {
            add("entries", JsonArray().apply { groups.forEach { add(graphEntry(programId, type, it)) } })
            add("goals", goals(programId).deepCopy())
            addProperty("programId", programId.toString())
            addProperty("measurementType", type)
            val average = average(programId, type, list, start)
            add("weeklyAvg", average.deepCopy().apply {
                listOf("premeal_glucose", "postmeal_glucose").forEach { meal ->
                    val values = list.mapNotNull { it.values[meal] }
                    val (min, max) = threshold(programId, meal)
                    add(meal, JsonObject().apply {
                        addProperty("value", if (values.isEmpty()) "" else number(values.average()))
                        addProperty("reading_interpretation", if (values.isEmpty()) "" else interpretation(programId, meal, values.average()))
                        addProperty("min", min?.let { number(it) } ?: "")
                        addProperty("max", max?.let { number(it) } ?: "")
                    })
                }
            })
            add("monthlyAvg", average)
        }
    }

    /** The averages of the readings, in the fields that a graph entry and an average share. */
    private fun averages(programId: Int, type: String, list: List<Reading>, time: Long) = JsonObject().apply {
        val mean = list.flatMap { it.values.keys }.distinct().associateWith { metric -> list.mapNotNull { it.values[metric] }.average() }
        val units = METRICS.getValue(type).toMap()
        addProperty("systolic", mean["systolic"]?.let { number(it) } ?: "")
        addProperty("diastolic", mean["diastolic"]?.let { number(it) } ?: "")
        addProperty("pulse", mean["pulse"]?.let { number(it) } ?: "")
        addProperty("body_weight", mean["body_weight"]?.let { number(it) } ?: "")
        val glucoseOrSpo2 = mean.filterKeys { it.endsWith("glucose") || it == "spo2" }
        addProperty("value", if (glucoseOrSpo2.isEmpty()) "" else number(glucoseOrSpo2.values.average()))
        addProperty("unit", units.entries.first { it.key != "pulse" }.value)
        addProperty("unit_pulse", if ("pulse" in units) units.getValue("pulse") else "")
        addProperty("time", graphTime(time))
        addProperty("reading_interpretation", if (list.isEmpty()) "" else interpretation(programId, mean))
    }

    private fun average(programId: Int, type: String, list: List<Reading>, start: Long) =
        averages(programId, type, list, start).apply { addProperty("measurementType", type) }

    private fun graphEntry(programId: Int, type: String, group: List<Reading>) = averages(programId, type, group, group.first().time).apply {
        val metric = group.flatMap { it.values.keys }.distinct().singleOrNull { it.endsWith("glucose") }
        addProperty("metric_type", metric ?: if (type == "blood_glucose") "blood_glucose" else "")
        addProperty("id", group.first().id)
        addProperty("user_notes", group.first().notes)
        add("individual_readings", JsonArray().apply {
            group.forEach { r ->
                add(averages(programId, type, listOf(r), r.time).apply {
                    if (type == "weight") addProperty("value", number(r.values.getValue("body_weight")))
                    remove("body_weight")
                    addProperty("id", r.id)
                    addProperty("metric_type", r.values.keys.firstOrNull { it.endsWith("glucose") } ?: "")
                    addProperty("user_notes", r.notes)
                    addProperty("measurementType", type)
                })
            }
        })
    }

    private fun dayOf(time: Long) = Calendar.getInstance().apply { timeInMillis = time }.let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }

    companion object {
        /** Metrics of each measurement type with their units. */
        val METRICS = mapOf(
            "blood_pressure" to listOf("systolic" to "mmHg", "diastolic" to "mmHg", "pulse" to "bpm"),
            "weight" to listOf("body_weight" to "lbs"),
            "blood_glucose" to listOf("blood_glucose" to "mg/dL", "premeal_glucose" to "mg/dL", "postmeal_glucose" to "mg/dL"),
            "oxygen_saturation" to listOf("spo2" to "percent", "pulse" to "bpm")
        )
        private val STATUS_NAMES = mapOf(
            1 to "Awaiting Enrollment", 2 to "Enrolled by Clinician", 3 to "Email Sent", 4 to "Patient Consent",
            5 to "Device Account Synced", 6 to "Initial Data Uploaded", 7 to "Unenrolled", 9 to "Abandoned"
        )

        fun fromFile(path: String = "stubs/server/rpmserver/seed.json") = RpmStore(JsonParser.parseString(File(path).readText()).asJsonObject)

        fun status(code: Int, desc: String) = JsonObject().apply { addProperty("status", code); addProperty("statusDesc", desc) }

        fun ok() = status(1000, "Success")

        private fun format(pattern: String, time: Long) =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(time)

        fun logTime(time: Long) = format("yyyy-MM-dd'T'HH:mm:ss'Z'", time)

        fun graphTime(time: Long) = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", time)

        private fun number(v: Double): String = if (v == Math.rint(v)) v.toLong().toString() else String.format(Locale.US, "%.1f", v)
    }
}
