/*
 * Forwards debug, error and warning messages with their tags to LogUtils, so callers keep one
 * logging entry point.
 */
package org.kp.consumer.remotepatientmonitoring.util

import org.kp.consumer.remotepatientmonitoring.logger.LogUtils

/**
 * The app's log, handed on to LogUtils.
 */
object KPLog {
    fun d(tag: String, msg: String) = LogUtils.d(tag, msg)

    fun e(tag: String, msg: String) = LogUtils.e(tag, msg)

    fun w(tag: String, msg: String) = LogUtils.w(tag, msg)
}
