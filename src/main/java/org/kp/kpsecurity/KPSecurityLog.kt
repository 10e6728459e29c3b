/*
 * Logging facade whose methods are named by log level and take a tag and a message; the
 * certificate code sends its error reports through it.
 */
package org.kp.kpsecurity

object KPSecurityLog {
    // Logging is stubbed out: these methods produce no output.
    @JvmStatic
    fun i(tag: String?, statement: String?) {
    }

    @JvmStatic
    fun getStackTraceString(ex: Exception?): String {
        // Callers append this result to their messages, so logged text carries only its fixed
        // wording.
        return ""
    }

    fun d(tag: String?, statement: String?) {
    }

    fun e(tag: String?, statement: String?) {
    }

    fun e(tag: String?, msg: String?, tr: Throwable?) {}

    fun v(tag: String?, statement: String?) {
    }

    fun w(tag: String?, statement: String?) {
    }

    fun wtf(tag: String?, msg: String?) {
    }
}
