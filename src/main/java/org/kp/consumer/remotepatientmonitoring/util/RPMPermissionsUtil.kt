/*
 * Asks for fine location and, once that is granted, background location. The callers keep the
 * "asked" flags it returns and pass them back on the next call.
 */
package org.kp.consumer.remotepatientmonitoring.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for the location permissions that Bluetooth scanning needs; the answers come back to
 * BaseActivity.onRequestPermissionsResult under request codes 1000 (location) and 1001 (background
 * location). Once asked and refused for good, a permission is not asked for again.
 */
object RPMPermissionsUtil {

    /** Returns whether location has now been asked for. */
    fun requestPermissions(activity: Activity, locationAsked: Boolean): Boolean =
        request(activity, Manifest.permission.ACCESS_FINE_LOCATION, locationAsked, Constants.LOCATION_PERMISSION_RESULT_CODE)

    /** Returns whether location and background location have now been asked for. */
    fun requestPermissions(activity: Activity, locationAsked: Boolean, backgroundAsked: Boolean): Pair<Boolean, Boolean> {
        // Fine location is asked for first; its prompt may still be open when the check below
        // runs.
        val location = requestPermissions(activity, locationAsked)
        // Background location can only be granted after location itself.
        val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Without fine location, background location is not requested and its flag is returned
        // unchanged.
        return location to if (granted) request(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, backgroundAsked, Constants.BACKGROUND_LOCATION_PERMISSION_RESULT_CODE) else backgroundAsked
    }

    /**
     * Returns the new "asked" flag for this permission.
     */
    private fun request(activity: Activity, permission: String, asked: Boolean, requestCode: Int): Boolean {
        // A granted permission is never requested, and its flag passes through unchanged.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return asked
        // On a first request the system also shows no rationale, so the asked flag is what marks a
        // refusal as final. Then no dialog is shown.
        if (asked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true
        // The result arrives asynchronously in the activity under requestCode; this function does
        // not wait for it.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        return true
    }
}
