/*
 * Wraps SharedPreferences with a setter that chooses the editor method from the value's runtime
 * type and a getter that casts from prefs.all.
 */
package org.kp.consumer.remotepatientmonitoring.util.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * Typed reads and writes of SharedPreferences, called both as plain functions and, inside
 * with(PreferenceHelper) or imported, as operators on the preferences.
 */
object PreferenceHelper {

    /**
     * MODE_PRIVATE limits the file to this app's user id.
     */
    fun customPrefs(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Stores the value under its own type; null removes the key.
     */
    operator fun set(prefs: SharedPreferences, key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            // A null value deletes the key instead of storing a null.
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> throw UnsupportedOperationException("Unsupported preference type")
        }
        // apply() updates memory at once and writes to disk in the background without reporting
        // failure.
        editor.apply()
    }

    /**
     * The extension and the member set compile to the same JVM signature, so it needs its own JVM
     * name.
     */
    @JvmName("setValue")
    operator fun SharedPreferences.set(key: String, value: Any?) = set(this, key, value)

    /**
     * The stored value when the key holds a T, else the default.
     */
    inline fun <reified T : Any> get(prefs: SharedPreferences, key: String, defaultValue: T? = null): T? =
        prefs.all[key] as? T ?: defaultValue

    /**
     * Also renamed for a JVM signature clash. The cast must match the stored type exactly: a key
     * written as Int 5 and read as Long returns the default.
     */
    @JvmName("getValue")
    inline operator fun <reified T : Any> SharedPreferences.get(key: String, defaultValue: T? = null): T? =
        get(this, key, defaultValue)
}
