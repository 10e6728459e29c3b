package com.fenvevik.devicesync.task;

/**
 * Defines task types.
 *
 */
public enum TaskType {

    /**
     * Info reading task type.
     */
    READING_INFO,

    /**
     * Glucose reading task type.
     */
    READING_BLOOD_GLUCOSE,

    /**
     * Target range writing task type.
     */
    WRITING_TARGET_RANGE,

    /**
     * Clock writing task type.
     */
    WRITING_CLOCK,

    /**
     * Tool status reading task type.
     */
    READING_TOOL_STATUS,

    /**
     *  Tool status writing task type.
     */
    WRITING_TOOL_STATUS,

    /**
     * Initial status reading task type.
     */
    READING_INITIAL_STATUS,

    /**
     * Initial status writing task type.
     */
    WRITING_INITIAL_STATUS,

    /**
     * Supported language reading task type.
     */
    READING_SUPPORTED_LANG,

    /**
     * Language index reading task type.
     */
    READING_LANG_INDEX,

    /**
     * Language index writing task type.
     */
    WRITING_LANG_INDEX,

    /**
     * Error record reading task type.
     */
    READING_ERROR_RECORD,

    /**
     * Award threshold reading task type.
     */
    READING_AWARD_THRESHOLD,

    /**
     * Award threshold writing task type.
     */
    WRITING_AWARD_THRESHOLD,

    /**
     * Award count reading task type.
     */
    READING_AWARD_COUNT,

    /**
     * Award count writing task type.
     */
    WRITING_AWARD_COUNT,

    /**
     * Battery change record reading task type.
     */
    READING_BATTERY_CHANGE_RECORD,

    /**
     * Date time change record reading task type.
     */
    READING_DATE_TIME_CHANGE_RECORD,

    /**
     * Alert threshold change record reading task type.
     */
    READING_ALERT_THRESHOLD_CHANGE_RECORD,

    /**
     * Event tag reading task type.
     */
    READING_EVENT_TAG_SETTING,

    /**
     * Event tag writing task type.
     */
    WRITING_EVENT_TAG_SETTING,

    /**
     * Last wave form reading task type.
     */
    READING_LAST_WAVE_DATA,

    /**
     * Asset writing task type.
     */
    WRITE_ASSET,

    /**
     * Asset reset task type.
     */
    RESET_ASSET,

    /**
     * Glucose diagnostic record reading task type.
     */
    READING_GLUCOSE_DIAGNOSTIC_RECORD
}
