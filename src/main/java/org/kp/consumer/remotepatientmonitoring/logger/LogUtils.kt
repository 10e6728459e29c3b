package org.kp.consumer.remotepatientmonitoring.logger

import android.util.Log

/**
 * The enabled flag is process-wide and gates every output method.
 */
object LogUtils {
    private const val prefixPart = "Log_"
    private val prefixLength: Int = prefixPart.length
    private const val maxTagPart = 23
    private var enabled = true

    fun d(tag: String, message: String) {
        if (enabled) {
            Log.d(tag, message)
        }
    }

    fun e(tag: String, message: String) {
        if (enabled) {
            Log.e(tag, message)
        }
    }

    fun i(tag: String, message: String) {
        if (enabled) {
            Log.i(tag, message)
        }
    }

    /**
     * Logs at error level under this object's tag. A null message is logged as an empty string.
     */
    fun info(e: Exception){
        if(enabled){
            Log.e(LogUtils::class.java.simpleName, e.message?:"")
        }
    }

    /**
     * Always throws, whatever the argument.
     */
    fun infoActivity(activity: String){
        throw ClassCastException(
            activity + " must implement OnFragmentInteractionListener"
        )
    }

    fun v(tag: String, message: String) {
        if (enabled) {
            Log.v(tag, message)
        }
    }

    fun w(tag: String, message: String) {
        if (enabled) {
            Log.w(tag, message)
        }
    }

    /**
     * The tag doubles as the message text.
     */
    fun d(tag: String, cause: Throwable) {
        if (enabled) {
            Log.d(tag, tag, cause)
        }
    }

    fun e(tag: String, cause: Throwable) {
        if (enabled) {
            Log.e(tag, tag, cause)
        }
    }

    fun i(tag: String, cause: Throwable) {
        if (enabled) {
            Log.i(tag, tag, cause)
        }
    }

    fun v(tag: String, message: String, cause: Throwable) {
        if (enabled) {
            Log.v(tag, message, cause)
        }
    }

    fun w(tag: String, cause: Throwable) {
        if (enabled) {
            Log.w(tag, tag, cause)
        }
    }

    /**
     * Configures whether or not logging may occur.
     * @param logEnabled Whether or not to enable logging
     */
    fun setLogEnabled(logEnabled: Boolean) {
        enabled = logEnabled
    }

    /**
     * Returns a log tag guaranteed to be at most [maxTagPart] characters, which is the
     * truncation limit on the tag for Android Log.
     *
     * @param cls class to make the log tag for
     * @return a tag not more than the truncation limit
     */
    fun makeLogTag(cls: Class<*>): String {
        val tag: String = cls.simpleName
        // The prefix is 4 characters and the limit is 23. A 20-character name such as
        // "RemotePatientMonitor" is cut to 18, giving "Log_RemotePatientMonit" (22). Names up to
        // 19 characters are kept whole.
        return if (tag.length > maxTagPart - prefixLength) {
            val updatedTag =
                tag.substring(0, maxTagPart - prefixLength - 1);
                prefixPart + updatedTag;
        } else prefixPart + tag
    }
}
