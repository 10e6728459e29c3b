/*
 * Holds integer status codes as constants in a companion object, read as StatusType.SUCCESS
 * without an instance. They run one after another from 1000 for success through 1013, and each
 * value is distinct.
 */
package org.kp.consumer.remotepatientmonitoring.util

class StatusType {
    companion object {
        const val SUCCESS = 1000
        const val FAILED = 1001
        const val INV_KP_REG_VAL = 1002
        const val INV_KP_MEMBER = 1003
        const val INV_VAL_MEMBER = 1004
        const val INV_INPUT = 1005
        const val INV_CONTENT_TYPE = 1006
        const val INV_DATE_TIME = 1007
        const val WRG_DATE_TIME = 1008
        const val INV_LOGBOOK_RES = 1009
        const val INV_DATE_TIME_VAL_LOG_RES = 1010
        const val INV_METRIC_VALUE_LOG_RES = 1011
        const val GUID_NULL = 1012
        const val GUID_EMPTY = 1013
    }
}
