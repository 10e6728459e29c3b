/*
 * Lets Room store list-valued entity fields as JSON text columns, writing lists with Gson and
 * parsing them back through TypeTokens. Each write converter turns a list into a JSON array
 * string. Each read converter parses a string into a list of one element type, and Room picks
 * which one to use from the field's declared type. A list of two Program objects is stored as a
 * two-element JSON array, and an empty list is stored as [].
 */
package org.kp.consumer.remotepatientmonitoring.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import org.kp.consumer.remotepatientmonitoring.entity.Content
import org.kp.consumer.remotepatientmonitoring.entity.DashboardSummary
import org.kp.consumer.remotepatientmonitoring.entity.Entry
import org.kp.consumer.remotepatientmonitoring.entity.Measurement
import org.kp.consumer.remotepatientmonitoring.entity.Program

// Convert and insert List to DB

class RoomTypeConverters {

    @TypeConverter
    fun fromArrayList(list: ArrayList<Program?>): String {
        val gson = Gson()
        return gson.toJson(list)
    }

    /**
     * This overload takes a list of any element type, so Gson serializes each element by its
     * runtime class rather than by a declared element type.
     */
    @TypeConverter
    fun fromArrayList(list: List<*>): String {
        val gson = Gson()
        return gson.toJson(list)
    }

    @TypeConverter
    fun fromStringToArray(value: String): ArrayList<Program> {
        // The anonymous TypeToken subclass keeps the generic element type available at runtime,
        // which Gson needs to build Program objects rather than generic maps.
        val listType: Type = object : TypeToken<ArrayList<Program?>?>() {}.type
        // Malformed JSON in the column makes Gson throw JsonSyntaxException here.
        return Gson().fromJson(value, listType)
    }

    /**
     * This decodes the same way as fromStringToArray but is declared as List, for fields typed as
     * List<Program>.
     */
    @TypeConverter
    fun fromProgramToArray(value: String): List<Program> {
        val listType: Type = object : TypeToken<List<Program?>?>() {}.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun fromProgramList(objects: List<Program?>): String {
        val gson = Gson()
        return gson.toJson(objects)
    }

    @TypeConverter
    fun fromContenttoList(value: String): List<Content> {
        val listType: Type = object : TypeToken<List<Content?>?>() {}.type
        return Gson().fromJson(value, listType)
    }

    /**
     * Each encoder for Measurement, DashboardSummary, Content and Entry lists pairs with a decoder
     * of the same element type, so a field makes the round trip through one column.
     */
    @TypeConverter
    fun fromMeasurementList(objects: List<Measurement?>): String {
        val gson = Gson()
        return gson.toJson(objects)
    }

    @TypeConverter
    fun fromDashboardSummaryList(objects: List<DashboardSummary?>): String {
        val gson = Gson()
        return gson.toJson(objects)
    }

    @TypeConverter
    fun fromContentList(objects: List<Content?>): String {
        val gson = Gson()
        return gson.toJson(objects)
    }

    @TypeConverter
    fun fromEntryList(objects: List<Entry?>): String {
        val gson = Gson()
        return gson.toJson(objects)
    }

    @TypeConverter
    fun fromMeasurementtoList(value: String): List<Measurement> {
        val listType: Type = object : TypeToken<List<Measurement?>?>() {}.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun fromEntrytoList(value: String): List<Entry> {
        val listType: Type = object : TypeToken<List<Entry?>?>() {}.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun fromDashboardSummarytoList(value: String): List<DashboardSummary> {
        val listType: Type = object : TypeToken<List<DashboardSummary?>?>() {}.type
        return Gson().fromJson(value, listType)
    }
}
