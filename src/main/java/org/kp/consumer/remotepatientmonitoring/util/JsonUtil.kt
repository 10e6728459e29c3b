/*
 * Reads bundled JSON assets into values for screens. readContactUs returns the "contactus" array
 * as JSON text. readEnrollmentCompletePair returns a title and detail pair, using the -es keys
 * when the device language is "es". Only IOException is caught and logged; a missing key or
 * malformed JSON raises JSONException to the caller.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.content.Context
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class JsonUtil {
    companion object {

        fun readContactUs(con: Context): String {
            var jsonObj: JSONArray? = null

            try {
                val jsonString = con.assets.open("contact_us.json").bufferedReader().use { it.readText() }
                val _localValue = JSONObject(jsonString)
                jsonObj = _localValue.getJSONArray("contactus")
            } catch (e: IOException) {
                KPLog.d("JSON", e.toString())
            }
            // If the asset could not be read, jsonObj is still null and Kotlin's nullable toString
            // returns the text "null".
            return jsonObj.toString()
        }

        fun readEnrollmentCompletePair(con: Context): Pair<String, String> {
            var pair: Pair<String, String> = Pair("", "")
            try {
                val jsonString = con.assets.open("ProgramDetail.json").bufferedReader().use { it.readText() }
                val _localValue = JSONObject(jsonString)
                val enrollmentComplete = _localValue.getJSONArray("EnrollmentComplete")
                var index = 0
                // Each element overwrites pair, so the last object in the array wins; an empty
                // array leaves the ("", "") default.
                while (index < enrollmentComplete.length()) {
                    if(Locale.getDefault().language == "es") {
                        val pairObj: JSONObject = enrollmentComplete.getJSONObject(index)
                        pair = Pair(pairObj.getString("enrollmentComplete-es"), pairObj.getString("enrollmentCompleteDetail-es"))
                    } else {
                        val pairObj: JSONObject = enrollmentComplete.getJSONObject(index)
                        pair = Pair(pairObj.getString("enrollmentComplete"), pairObj.getString("enrollmentCompleteDetail"))
                    }
                    index++
                }
            } catch (e: IOException) {
                KPLog.d("JSON", e.toString())
            }
            return pair
        }
    }
}
