/*
 * Provides a single shared logger that is configured once from LoggerParams and then deletes log
 * files and folders under a configured root path. One of the init overloads must run before
 * getLogger, which otherwise throws IllegalStateException. The instance's file name changes on
 * every getLogger call. Deletion builds paths as root prefix plus folder name, and for single
 * files, tag plus extension.
 */
package org.kp.consumer.remotepatientmonitoring.logger

import android.content.Context
import androidx.annotation.RequiresPermission
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class KPLogger private constructor(loggerParams: LoggerParams) {
    /**
     * Holds the configured path with a trailing slash, so folder names can be appended directly,
     * e.g. "/logs" becomes "/logs/" and folder "a" resolves to "/logs/a".
     */
    private var pathPrefix = ""
    private val defaultFileName: String?
    private val folderDateFormat: String?
    private val fileExtension: String?
    private var mFileName: String? = null
    private fun holdAppContext(context: Context?) {
        if (context != null) {
            WeakReference(context.applicationContext)
        }
    }

    fun setLogEnabled(enable: Boolean) {
    }

    fun clearLogs() {
        deleteLogFiles(File(pathPrefix))
    }

    fun deleteDirectory(directoryName: String) {
        deleteLogFiles(File(pathPrefix + directoryName))
    }

    fun deleteLog(tag: String): Boolean {
        // The folder name is today's date in folderDateFormat (default dd-MM-yyyy), so only the
        // current day's folder is searched for the tag's file.
        val currentDate = SimpleDateFormat(folderDateFormat!!, Locale.getDefault()).format(
            Date()
        )
        return deleteLog(currentDate, tag)
    }

    fun deleteLogFiles(folder: File) {
        // A missing or unreadable folder has nothing to delete
        val files = folder.listFiles() ?: return
        for (f in files) {
            // Subdirectories are emptied first because File.delete fails on a non-empty directory.
            if (f.isDirectory()) deleteLogFiles(f)
            if (!f.delete()) {
                LogUtils.e(TAG, "Log files delete failed")
            }
        }
    }

    /**
     * For prefix "/logs/", folder "a", tag "net" and extension ".txt", this deletes
     * "/logs/a/net.txt" and returns false if the file is missing or cannot be removed.
     */
    fun deleteLog(directoryName: String, tag: String): Boolean {
        val filePath = pathPrefix + directoryName
        val fileName = tag + fileExtension!!
        val file = File(filePath, fileName)
        return file.delete()
    }

    fun enableBatteryStatus(enable: Boolean, context: Context) {
        holdAppContext(context)
    }

    @RequiresPermission(value = "android.permission.ACCESS_NETWORK_STATE")
    fun enableInternetConnectionStatus(enable: Boolean, context: Context) {
        holdAppContext(context)
    }

    fun enableLocationServiceStatus(enable: Boolean, context: Context) {
        holdAppContext(context)
    }

    @RequiresPermission(value = "android.permission.ACCESS_WIFI_STATE")
    fun enableWifiStatus(enable: Boolean, context: Context) {
        holdAppContext(context)
    }

    @RequiresPermission(value = "android.permission.BLUETOOTH")
    fun enableBluetoothStatus(enable: Boolean) {
    }

    companion object {
        private val TAG: String = KPLogger::class.java.simpleName

        private var instance: KPLogger? = null

        fun getLogger(): KPLogger {
            return getLogger(null)
        }

        /**
         * Creates [KPLogger] instance with custom configuration
         * @param loggerParams
         */
        fun init(loggerParams: LoggerParams): KPLogger {
            // Replaces any existing instance, so later getLogger calls return this new one.
            instance = KPLogger(loggerParams)
            return instance as KPLogger
        }

        fun init(): KPLogger {
            instance = KPLogger(LoggerParams())
            return instance as KPLogger
        }


        /**
         * Returns [KPLogger] with specified tag
         * @param tag
         */
        fun getLogger(tag: String?): KPLogger {
            if (instance == null) {
                throw IllegalStateException("KPLogger not initialized. Call init() first")
            }
            if (tag != null) {
                // mFileName lives on the single shared instance, so each call changes it for every
                // holder of the logger.
                instance!!.mFileName = tag
            } else {
                instance!!.mFileName = (instance!!.defaultFileName)
            }
            return instance as KPLogger
        }
    }

    init {
        if (loggerParams.path != null) {
            pathPrefix = loggerParams.path.toString() + "/"
        }

        // Null parameters fall back to the defaults "log", "dd-MM-yyyy" and ".txt".
        defaultFileName = loggerParams.defaultFileName?:"log"
        folderDateFormat = loggerParams.folderDateFormat?:"dd-MM-yyyy";
        loggerParams.logDateFormat
        fileExtension = loggerParams.fileExtension?:".txt"
        loggerParams.appendPosition?:AppendPosition.BOTTOM
    }

    enum class AppendPosition {
       TOP, BOTTOM;
    }
}
