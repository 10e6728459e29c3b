/*
 * Part of the back-end stand-in: the join between the device cloud's record store and the back end,
 * as the real back end receives the member's uploaded records. Each record that the device SDK
 * uploads becomes a reading of the member's enrolled program that measures its type.
 */
package rpmserver

import com.google.gson.JsonObject
import devicecloud.DeviceCloudStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Turns each record stored in [deviceCloud] into a reading of this store's member. */
fun RpmStore.readingsFrom(deviceCloud: DeviceCloudStore) = deviceCloud.addListener { addUploaded(it.type, it.record) }

/** The measurement type and the logbook's values of an uploaded record, or null for a record that no program measures. */
fun readingOf(type: String, record: JsonObject): Pair<String, Map<String, Double>>? {
    fun value(key: String) = record[key]?.takeIf { !it.isJsonNull }?.asDouble
    val pulse = value("resting_heartrate")?.let { mapOf("pulse" to it) } ?: emptyMap()
    return when {
        type == "biometrics" && value("systolic") != null ->
            "blood_pressure" to mapOf("systolic" to value("systolic")!!, "diastolic" to (value("diastolic") ?: 0.0)) + pulse
        type == "biometrics" && value("spo2") != null -> "oxygen_saturation" to mapOf("spo2" to value("spo2")!!) + pulse
        // records keep kilograms; the logbook shows pounds
        type == "weight" && value("weight") != null -> "weight" to mapOf("body_weight" to value("weight")!! / 0.45359237)
        type == "diabetes" && value("blood_glucose") != null -> "blood_glucose" to mapOf(
            when (record["meal_relationship"]?.takeIf { !it.isJsonNull }?.asString) {
                "BEFORE" -> "premeal_glucose"
                "AFTER" -> "postmeal_glucose"
                else -> "blood_glucose"
            } to value("blood_glucose")!!)
        else -> null
    }
}

private fun RpmStore.addUploaded(type: String, record: JsonObject) {
    // An edited record (isUpdated, under the reading's id) changes that reading's note and meal tag.
    if (record["extras"]?.asJsonObject?.get("isUpdated")?.asBoolean == true && editReading(record["id"].asString, record["comment"]?.takeIf { !it.isJsonNull }?.asString ?: "",
            if (type == "diabetes") readingOf(type, record.deepCopy().apply { addProperty("blood_glucose", 0) })!!.second.keys.single() else null)) return
    val (measurementType, values) = readingOf(type, record) ?: return
    val program = programs().getAsJsonArray("programs").map { it.asJsonObject }.firstOrNull { program ->
        program.getAsJsonObject("current_status")["status_id"].asInt in 4..6 &&
            program.getAsJsonArray("measurement_types").any { it.asJsonObject["name"].asString == measurementType }
    } ?: return
    val time = record["timestamp"]?.takeIf { !it.isJsonNull }?.asString?.let {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it)?.time
    } ?: System.currentTimeMillis()
    addReading(program["id"].asInt, Reading(newReadingId(), measurementType, time, values, record["comment"]?.takeIf { !it.isJsonNull }?.asString ?: ""))
}
