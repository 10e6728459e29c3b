package com.belnovel.mobile.fenvevik

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType
import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError
import com.fenvevik.devicesync.enumeration.MealTag
import com.fenvevik.devicesync.model.BloodGlucoseRecordResponse
import com.fenvevik.devicesync.model.OneTouchDevice
import com.belnovel.mobile.record.Diabetes
import java.math.BigDecimal
import java.util.Date
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

/**
 * Corrupted records are dropped, so the result can be shorter than bloodGlucoseRecords, and empty
 * if every record is corrupted.
 */
fun BloodGlucoseRecordResponse.toDiabetes(device: OneTouchDevice): List<Diabetes> =
    bloodGlucoseRecords
        .filter { !it.isCorrupted }
        .map { record ->
            Diabetes()
                .also {
                    it.bloodGlucose = BigDecimal(record.value)
                    /**
                     * Subtracts the default zone's offset at that instant. At UTC+2 the offset is
                     * 7200 s, so the stored time is 7,200,000 ms earlier than record.date.
                     */
                    it.timestamp = Date(record.date - ZonedDateTime.ofInstant(Instant.ofEpochMilli(record.date), ZoneId.systemDefault()).offset.totalSeconds.toLong().times(1000))
                    /**
                     * Tags not listed here leave mealRelationship null.
                     */
                    it.mealRelationship = when (record.mealTag) {
                        MealTag.NO_TAG -> Diabetes.MealRelationship.NONE
                        MealTag.PRE_MEAL -> Diabetes.MealRelationship.BEFORE
                        MealTag.POST_MEAL -> Diabetes.MealRelationship.AFTER
                        MealTag.FASTING -> Diabetes.MealRelationship.FASTING
                        else -> null
                    }
                    it.comment = when (record.comment) {
                        BloodGlucoseCommentType.NO_COMMENT -> null
                        else -> record.comment.name
                    }
                    /**
                     * Errors not listed here leave outOfRange null rather than IN_RANGE.
                     */
                    it.outOfRange = when (record.error) {
                        BloodGlucoseRecordError.HIGH_GLUCOSE -> Diabetes.OutOfRange.HIGH
                        BloodGlucoseRecordError.LOW_GLUCOSE -> Diabetes.OutOfRange.LOW
                        BloodGlucoseRecordError.NO_ERROR -> Diabetes.OutOfRange.IN_RANGE
                        else -> null
                    }
                    it.intermediarySource = "ExampleMobile OneTouch"
                    it.sourcePeripheral = device.name
                    it.originalSource = device.manufacturer
                    /**
                     * Built from the serial number and anchor, so the same record from the same
                     * meter always gets the same id.
                     */
                    it.hashedActivityId = "${device.serialNumber}-${record.anchor}"
                    it.validated = true

                    it.extras["test_type"] = record.testType.name
                    it.extras["anchor"] = record.anchor
                    it.extras["battery"] = record.batteryLevel
                    it.extras["events_tags_string"] = record.eventTagsAsString
                }
        }
