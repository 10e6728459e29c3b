/*
 * Wraps android.util.Log so every level goes through one switch: each method passes its tag,
 * message and optional throwable to the same-named Log call, but only while IS_PROD is false.
 */
package org.kp.analytics.log

import android.util.Log

object KPAnalyticsLog {

    /**
     * This is a compile-time constant. While it is false every call below logs; set to true, every
     * body becomes a no-op.
     */
    const val IS_PROD = false

    @JvmStatic
    fun e(tag: String?, msg: String?, tr: Throwable?) {
        if (!IS_PROD) {
            Log.e(tag, msg, tr)
        }
    }

    fun v(tag: String?, statement: String?) {
        if (!IS_PROD) {
            Log.v(tag, statement)
        }
    }

    fun i(tag: String?, statement: String?) {
        if (!IS_PROD) {
            Log.i(tag, statement)
        }
    }

    fun d(tag: String?, statement: String?) {
        if (!IS_PROD) {
            Log.d(tag, statement)
        }
    }

    fun w(tag: String?, statement: String?) {
        if (!IS_PROD) {
            Log.w(tag, statement)
        }
    }

    fun e(tag: String?, statement: String?) {
        if (!IS_PROD) {
            Log.e(tag, statement)
        }
    }

    fun wtf(tag: String?, msg: String?) {
        if (!IS_PROD) {
            Log.wtf(tag, msg)
        }
    }
}
