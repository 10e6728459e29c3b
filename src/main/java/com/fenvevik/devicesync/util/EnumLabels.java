/*
 * Turns constants of several enumerations into fixed English display strings, with one static
 * switch per enum type and a list variant for event tags that maps each element through the
 * single-tag method. The methods keep no state and share nothing, so they can be called in any
 * order. Passing null to any of them makes the switch throw NullPointerException.
 */
package com.fenvevik.devicesync.util;

import com.fenvevik.devicesync.enumeration.BloodGlucoseCommentType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseRecordError;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.EventTag;
import com.fenvevik.devicesync.enumeration.MealTag;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.enumeration.OneTouchError;

import java.util.ArrayList;

public class EnumLabels {

    /**
     * Any constant not listed falls through to the same text as NO_COMMENT, so an unlisted value
     * cannot be told apart from no comment.
     */
    public static String getCommentTypeLabel(BloodGlucoseCommentType commentType) {
        switch (commentType) {
            case NO_COMMENT:
                return "No Comment";
            case NOT_ENOUGH_FOOD:
                return "Not Enough Food";
            case TOO_MUCH_FOOD:
                return "Too Much Food";
            case MILD_EXERCISE:
                return "Mild Exercise";
            case HARD_EXERCISE:
                return "Hard Exercise";
            case MEDICATION:
                return "Medication";
            case STRESS:
                return "Stress";
            case ILLNESS:
                return "Illness";
            case FEEL_HYPO:
                return "Feel Hypo";
            case MENSES:
                return "Menses";
            case VACATION:
                return "Vacation";
            case OTHER:
                return "Other";
        }
        // The method needs this return because, to the compiler, a switch statement over an enum
        // does not cover every path.
        return "No Comment";
    }

    /**
     * Unlisted constants read as No Error, the same text as NO_ERROR itself.
     */
    public static String getRecordErrorLabel(BloodGlucoseRecordError error){
        switch (error){
            case NO_ERROR:
                return "No Error";
            case HIGH_GLUCOSE:
                return "High Glucose";
            case LOW_GLUCOSE:
                return "Low Glucose";
        }
        return "No Error";
    }

    /**
     * Unlike most labels here, an unlisted test type yields null rather than a default string, so
     * callers that display the result must handle null.
     */
    public static String getTestTypeLabel(BloodGlucoseTestType testType) {
        switch (testType) {
            case BLOOD_TEST:
                return "Blood Test";
            case CONTROL_SOLUTION:
                return "Control Solution";
        }
        return null;
    }

    /**
     * A meal tag with no case below is shown as No Tag.
     */
    public static String getMealTagLabel(MealTag mealTag) {
        switch (mealTag) {
            case NO_TAG:
                return "No Tag";
            case PRE_MEAL:
                return "Pre Meal";
            case POST_MEAL:
                return "Post Meal";
            case FASTING:
                return "Fasting";
            case BEDTIME:
                return "Bedtime";
        }
        return "No Tag";
    }

    /**
     * Returns null for any state not listed, like the test-type label.
     */
    public static String getDeviceManagerStateLabel(OneTouchDeviceManagerState deviceManagerState) {
        switch (deviceManagerState) {
            case NOT_READY:
                return "Not Ready";
            case READY:
                return "Ready";
            case BLUETOOTH_OFF:
                return "Bluetooth Off";
            case BLUETOOTH_NOT_SUPPORTED:
                return "Bluetooth Not Supported";
        }
        return null;
    }

    /**
     * Unlisted device types read as Unknown, a string that no case returns.
     */
    public static String getDeviceTypeLabel(OneTouchDeviceType deviceType) {
        switch (deviceType) {
            case VERIO_FLEX:
                return "Vario Flex";
            case SELECT_PLUS_FLEX:
                return "Select Plus Flex";
            case ULTRA_PLUS_FLEX:
                return "Ultra Plus Flex";
            case VERIO_REFLECT:
                return "Vario Reflect";
            case ULTRA_PLUS_REFLECT:
                return "Ultra Plus Reflect";
        }
        return "Unknown";
    }

    /**
     * An error constant without a case is labelled No Error, the same text as NO_ERROR.
     */
    public static String getErrorLabel(OneTouchError error) {
        switch (error) {
            case NO_ERROR:
                return "No Error";
            case BLUETOOTH_NOT_SUPPORTED:
                return "Bluetooth Not Supported";
            case BLUETOOTH_OFF:
                return "Bluetooth Off";
            case DEVICE_NOT_PAIRED:
                return "Device Not Paired";
            case FAILED_TO_CONNECT:
                return "Failed To Connect";
            case INSUFFICIENT_POWER:
                return "Insufficient Power";
            case INVALID_PARAMETER:
                return "Invalid Parameter";
            case MANAGER_NOT_READY:
                return "Manager Not Ready";
            case OPERATION_FAILED:
                return "Operation Failed";
            case OPERATION_NOT_SUPPORTED_BY_DEVICE:
                return "Operation Not Supported By Device";
            case OPERATION_TIMED_OUT:
                return "Operation Timed Out";
        }
        return "No Error";
    }

    /**
     * Shares labels such as Stress and Illness with the comment-type method but maps a different
     * enum, and unlisted tags read as No Tag.
     */
    public static String getReadingTagLabel(EventTag readingTag) {
        switch (readingTag) {
            case NO_TAG:
                return "No Tag";
            case CARBS:
                return "Carbs";
            case STRESS:
                return "Stress";
            case ILLNESS:
                return "Illness";
            case MEDICINE:
                return "Medicine";
            case EXERCISE:
                return "Exercise";
            case MOOD:
                return "Mood";
            case GLUCOSE:
                return "Glucose";
            case INSULIN:
                return "Insulin";
        }
        return "No Tag";
    }

    /**
     * Builds a new list in input order with one label per tag, so duplicates stay duplicated and
     * an empty input gives an empty list; a null list or a null element throws
     * NullPointerException.
     */
    public static ArrayList<String> getReadingTagLabels(ArrayList<EventTag> readingTags){
        ArrayList<String> commentLabels = new ArrayList<String>();
        for(EventTag readingTag : readingTags){
            commentLabels.add(getReadingTagLabel(readingTag));
        }
        return commentLabels;
    }
}
