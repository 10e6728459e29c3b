package org.kp.consumer.remotepatientmonitoring.logger

/**
 * Every field is optional. KPLogger substitutes its defaults for nulls.
 */
class LoggerParams {
    /**
     * Folder that holds the log files
     */
    var path: String? = null

    /**
     * Specify a fileName to be used by default.
     * If defaultFileName is null, file name will be `log`
     * @default log
     */
    var defaultFileName: String? = null


    /**
     * Saves log file inside a folder with name in given format
     * @default dd-MM-yyyy
     */
    var folderDateFormat: String? = null

    var logDateFormat: String? = null

    /**
     * Format for file extention
     * @default .txt
     */
    var fileExtension: String? = null

    var appendPosition: KPLogger.AppendPosition = KPLogger.AppendPosition.BOTTOM
}
