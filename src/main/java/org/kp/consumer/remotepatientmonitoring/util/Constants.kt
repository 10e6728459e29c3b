/*
 * Holds shared string keys, date-format patterns, status and request codes, timing values and
 * measurement names on one companion object, read as Constants.NAME. Apart from one mutable field,
 * latestFromDevice, every member is a const; that field is process-wide state that any caller can
 * read or replace.
 */
package org.kp.consumer.remotepatientmonitoring.util

import com.belnovel.mobile.record.Record

class Constants {
    companion object {
        /**
         * BUILD_PROD's value is "release", not "prod", so a build-type check must compare against
         * these values rather than the constant names.
         */
        const val BUILD_DEBUG = "debug"
        const val BUILD_PROD = "release"
        const val BUILD_NON_PROD = "nonprod"
        const val WEIGHT = "weight"
        const val SPO2 = "spo2"
        const val SHOW_TIME_FIRST = "show_time_first"
        /**
         * Gives the month name, two-digit day, four-digit year, the quoted literal word at, then
         * 12-hour time with the unquoted a as AM/PM marker; there is no zone letter, so the zone
         * comes only from the formatter.
         */
        const val PATTERN_MONTH_DATE_YEAR_AT_TIME_UTC = "MMMM dd, yyyy 'at' h:mm a"
        /**
         * Only the quoted literal differs from the line above: 'a' in quotes is the Spanish word,
         * while the final unquoted a stays the AM/PM marker.
         */
        const val PATTERN_MONTH_DATE_YEAR_AT_TIME_UTC_SPANISH = "MMMM dd, yyyy 'a' h:mm a"
        /**
         * In SimpleDateFormat-style patterns, aa prints the same AM/PM text as a single a; the
         * comma here sits after the year, not after the day.
         */
        const val PATTERN_MONTH_DATE_YEAR_COMMA_TIME = "MMMM dd yyyy, h:mm aa"
        const val PATTERN_MONTH_DATE_YEAR_SLASH = "MM/dd/yyyy"
        /**
         * HH is the 0–23 hour, and the pattern stops at seconds with no fraction or zone field.
         */
        const val PATTERN_YEAR_MONTH_DATE_HOUR_MIN_TIME = "yyyy-MM-dd'T'HH:mm:ss"
        /**
         * The 'Z' is a literal, so no zone offset is parsed.
         */
        const val PATTERN_YYYY_MM_DD_T_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        /**
         * The six uppercase "S" letters after the dot read as milliseconds, not as seconds again.
         */
        const val PATTERN_YYYY_MM_DD_T_HH_MM_SS_SSSSSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
        const val PATTERN_HOUR_MIN = "h:mm aa"
        /**
         * Despite the name, month comes first, then day and year, then a comma and 12-hour time.
         */
        const val PATTERN_YEAR_MONTH_DAY_TIME = "MM/dd/yyyy, h:mm aa"
        /**
         * As with the millisecond pattern above, 'Z' is a quoted literal here, so no offset is
         * read or written.
         */
        const val PATTERN_YEAR_MONTH_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        /**
         * EEEE is the full weekday name and d is the day without zero padding; the pattern has no
         * year.
         */
        const val PATTERN_YEAR_MONTH_TIME = "EEEE, MMMM d, h:mm aa"
        /**
         * Lookups match on these string values, not on the constant names, so changing a value
         * makes anything stored under the old string unreachable through it.
         */
        const val KEY_BACKGROUND_SYNC_WEIGHT = "BACKGROUND_SYNC_WEIGHT"
        const val KEY_BACKGROUND_SYNC_SPO2 = "BACKGROUND_SYNC_SPO2"
        const val KEY_BACKGROUND_SYNC_HYPERTENSION = "BACKGROUND_SYNC_HYPERTENSION"
        const val KEY_BACKGROUND_SYNC_DIABETES = "BACKGROUND_SYNC_DIABETES"
        const val KEY_BACKGROUND_SYNC_CHF = "BACKGROUND_SYNC_CHF"
        const val KEY_IS_PAIRING_WEIGHT = "IS_PAIRING_WEIGHT"
        const val KEY_IS_PAIRING_HYPERTENSION = "IS_PAIRING_HYPERTENSION"
        const val KEY_IS_PAIRING_DIABETES = "IS_PAIRING_DIABETES"
        const val KEY_IS_PAIRING_CHF = "IS_PAIRING_CHF"
        const val KEY_LAST_WEIGHT_READING = "KEY_LAST_WEIGHT_READING"
        const val KEY_LAST_WEIGHT_SYNC_TIME = "KEY_LAST_WEIGHT_SYNC_TIME"
        const val KEY_LAST_DIABETES_READING = "KEY_LAST_DIABETES_READING"
        const val KEY_LAST_DIABETES_SYNC_TIME = "KEY_LAST_DIABETES_SYNC_TIME"
        const val KEY_LAST_HYPERTENSION_READING = "KEY_LAST_HYPERTENSION_READING"
        const val KEY_LAST_HYPERTENSION_SYNC_TIME = "KEY_LAST_HYPERTENSION_SYNC_TIME"
        const val KEY_LAST_SPO2_READING = "KEY_LAST_SPO2_READING"
        const val KEY_LAST_SPO2_SYNC_TIME = "KEY_LAST_SPO2_SYNC_TIME"
        /**
         * Android treats two PendingIntents with equal request code and matching Intent as one, so
         * these request codes are kept distinct from one another.
         */
        const val INITIAL_DATA_NOTIFY_REQ_CODE = 3001
        const val PENDING_NOTIFY_REQ_CODE = 3000
        const val BACKGROUND_NOTIFY_ID = 3003
        const val DAILY_NOTIFY_REQ_CODE = 3002
        /**
         * Android replaces a shown notification when another is posted with the same ID and tag;
         * this value differs from BACKGROUND_NOTIFY_ID, so the two do not overwrite each other.
         */
        const val DIABETES_BACKGROUND_NOTIFY_ID = 123321
        const val KEY_READING_RANGE = "KEY_READING_RANGE"
        const val KEY_IS_PRIORITY = "is_cancel"
        const val KEY_IS_DELAY = "is_delay"
        const val KEY_IS_CANCEL = "from_cancel"
        const val KEY_IS_FROM_SINGLE_PROGRAM = "isFromSingleProgram"
        /**
         * Status codes are listed out of numeric order; together they cover 1 to 7 and 9, and no
         * constant here has the value 8.
         */
        const val ENROLLED_BY_CLINICIAN_STATUSID = 2
        const val DEVICE_ACCOUNT_SYNCED_STATUSID = 5
        const val PATIENT_CONSENT_STATUSID = 4
        const val UNENROLLED_STATUSID = 7
        const val INITIAL_DATA_UPLOADED_STATUSID = 6
        const val ABANDONED_STATUSID = 9
        const val AWATING_ENROLLMENT_STATUSID = 1
        const val EMAIL_SENT_STATUSID = 3
        /**
         * String comparison is case-sensitive, so values must match these capitalisations exactly,
         * including the underscores in Out_of_range.
         */
        const val NORMAL = "Normal"
        const val HYPER = "Hyper"
        const val HYPO = "Hypo"
        const val OUT_OF_RANGE = "Out_of_range"
        /**
         * Each permission request's code is handed back with its result, so these two differ to
         * let the result handler tell the requests apart.
         */
        const val BACKGROUND_LOCATION_PERMISSION_RESULT_CODE = 1001
        const val LOCATION_PERMISSION_RESULT_CODE = 1000
        const val KEY_DISPLAY_NAMES = "DISPLAY_NAMES"
        /**
         * Not a const: one mutable Record shared across the process, starting as an empty Record()
         * and replaced by whoever assigns it next.
         */
        var latestFromDevice = Record()
        const val KEY_PROGRAM_ID = "program_id"
        const val KEY_PROGRAM_TYPE = "program_type"
        const val KEY_REMEMBER_ME = "REMEMBER_ME"
        const val KEY_LOAD_SAME_PROGRAM = "load_same_program"
        const val KEY_REMEMBER_USERNAME = "REMEMBER_USER_NAME"
        const val KEY_PERMISSION_BACKGROUND_HAS_BEEN_ASKED = "KEY_PERMISSION_BACKGROUND_HAS_BEEN_ASKED"
        const val KEY_PERMISSION_LOCATION_HAS_BEEN_ASKED = "KEY_PERMISSION_LOCATION_HAS_BEEN_ASKED"
        const val KEY_NOTIFICATION_QUEUE = "notificationQueue"
        const val KEY_CLIENT_INFO = "client_info"
        const val KEY_CURRENT_DEVICE_INFO = "CURRENT_DEVICE_INFO"
        const val KEY_CURRENT_DEVICE_NAME = "CURRENT_DEVICE_NAME"
        const val KEY_CURRENT_JSON = "CURRENT_JSON"
        const val RPM_PREF = "RPM_PREF"
        const val KEY_TOKEN_NAME = "TOKEN_NAME"
        const val KEY_CURRENT_STATUS_ID = "CURRENT_STATUS_ID"
        const val KEY_CURRENT_PROGRAM_ID = "CURRENT_PROGRAM_ID"
        const val KEY_CURRENT_PROGRAM_NAME = "CURRENT_PROGRAM_NAME"
        const val KEY_CURRENT_SOURCE_NAME = "CURRENT_SOURCE_NAME"
        const val KEY_PERIPHERAL_NAME = "PERIHERAL_NAME"
        const val KEY_PERIPHERAL_ID = "PERIHERAL_ID"
        const val KEY_CURRENT_PROGRAM = "CURRENT_PROGRAM"
        const val KEY_CURRENT_MESAUREMENT_TYPE_NAME = "KEY_CURRENT_MESAUREMENT_TYPE_NAME"
        const val KEY_UNENROLL_PROGRAM = "KEY_UNENROLL_PROGRAM"
        const val KEY_GUID = "GUID"
        const val KEY_ENVIRONMENT_CONFIG = "environment_config"
        const val KEY_ENVIRONMENT_DISPLAY_NAME = "ENVIRONMENT_DISPLAY_NAME"
        const val KEY_CURRENT_LOCALE = "CURRENT_LOCALE"
        const val KEY_NOTE_FRAGMENT = "notes_fragment"
        const val KEY_GRAPH_READING_FRAGMENT = "graph_reading_fragment"
        const val KEY_MEASUREMENT_TYPE = "KEY_MEASUREMENT_TYPE"
        const val KEY_MEAL_TAG = "KEY_MEAL_TAG"
        const val KEY_MAX_DATE = "KEY_MAX_DATE"
        const val KEY_MAX_DATE_START_OF_DAY = "KEY_MAX_DATE_START_OF_DAY"
        const val KEY_MIN_START_DATE = "KEY_MIN_START_DATE"
        const val KEY_MIN_END_DATE = "KEY_MIN_END_DATE"
        const val KEY_MIN_DATE = "KEY_MIN_DATE"
        const val TYPE = "type"
        const val INTRO = "intro"
        const val CONTENT = "content"
        const val CONTENTS = "contents"
        const val DIASTOLIC = "diastolic"
        const val RETRY_INTERVAL: Long = 4000
        const val RETRY_LIMIT = 4
        const val PERCENT = "percent"
        const val PULSE = "pulse"

        const val SYS = "SYS"
        const val DIA = "DIA"
        const val BLOOD_GLUCOSE = "blood_glucose"
        const val BLOOD_PRESSURE = "blood_pressure"
        const val BODY_WEIGHT = "body_weight"
        const val PRE_MEAL_GLUCOSE = "premeal_glucose"
        const val POST_MEAL_GLUCOSE = "postmeal_glucose"
        const val BMI = "bmi"
        const val OXYGEN_SATURATION = "oxygen_saturation"
        const val BODY = "body"
        const val SYSTOLIC = "systolic"
        const val DEVICE_NOT_FOUND = "device_not_found"
        const val KEY_PROGRAM_MEASUREMENT_TO_PAIR = "program_measurement_to_pair"
        const val KEY_PROGRAM_TO_PAIR = "program_to_pair"
        const val KEY_DEVICE_TO_PAIR = "device"
        const val KEY_PERIPHERAL_ID_TO_PAIR = "device_peripheral_id"
        const val FIRST_TIME_INIT_BIO_AUTO = "first_time_init_bio_auto"
        const val NEW_FOREGROUND_READING_TAKEN = "NEW_FOREGROUND_READING_TAKEN"
        const val GRAPH_TITLE_TEXT = "week_title_text"
        const val RPMDATA = "rpm data"
        const val FROM_PAIRING = "from_pairing"
        const val EVENTHANDLER_TRIGGERED = "EventHandler Triggered"
        const val ONETOUCH = "onetouch"
        const val STATUS_DESC = "statusDesc"
        const val ACTIVE = "active"
        /**
         * PROD and NONPROD values sit side by side so a caller can pick one by build type.
         */
        const val PROD_NOTIFICATION_DAILY_INTERVAL: Long = 90000000
        const val PROD_NOTIFICATION_INTERVAL: Long = 172800000
        const val NONPROD_NOTIFICATION_INTERVAL: Long = 180000
        /**
         * The name fixes the unit: 30000 milliseconds is 30 seconds.
         */
        const val ONETOUCH_SCAN_TIMEOUT_IN_MILLS: Long = 30000
        const val FALLBACK_URL_BASE = "https://api.healthcare.example"
        const val FALLBACK_API_KEY = ""
        const val FALLBACK_URL_ENGLISH = "https://healthcare.example"
        const val FALLBACK_URL_SPANISH = "https://espanol.healthcare.example"
        const val LANGUAGE_SPANISH = "es"
        const val IS_ON_FOREGROUND = "IS_ON_FOREGROUND"
        const val ALL_PROGRAMS_INACTIVE = "allProgramsAreInactive"
        const val MANUAL_SYNC = "Manual Sync"
        const val DEBOUNCE_TIME = 350L
        const val Notification = "Notification"
    }
}
