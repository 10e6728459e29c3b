package org.kp.mdk.kpapplinks.utilities

import android.content.Context
import android.content.pm.PackageManager
import org.kp.mdk.kpapplinks.model.AppLink
import org.kp.mdk.kpapplinks.model.AppStatus

/**
 * Besides returning the result, it writes the status to the AppLink's appStatus, which the
 * adapter's click handler reads.
 */
class InstallationStatusChecker {

    private var installed = false

    /**
     * Checks if an application is installed
     * @param app: the app which needs to be checked
     * @param context: the context for package manager
     *
     * @return whether the app is installed or not
     */

    fun checkAppInstalled(app: AppLink, context: Context?): Boolean {
        // With a null context nothing is checked and appStatus stays unchanged. The stored result
        // is returned, which is false on a new instance.
        context?.let {
            val pckManager = context.packageManager
            var status: AppStatus
            return try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so that case normally ends in the catch.
                pckManager?.getPackageInfo(app.id.toString(), 0)

                val app_installed =
                    pckManager?.getPackageInfo(app.id.toString(), 0) != null

                if (app_installed) {
                    status = AppStatus.INSTALLED
                    app.appStatus = status
                    installed = true
                } else {
                    installed = false
                    status = AppStatus.NOTINSTALLED
                    app.appStatus = status
                }

                installed
            } catch (e: PackageManager.NameNotFoundException) {
                status = AppStatus.NOTINSTALLED
                app.appStatus = status

                installed
            }
        }

        return installed
    }


}
