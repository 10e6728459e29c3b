package com.fenvevik.devicesync.enumeration;

/**
 * These are failure reasons for manager operations, with NO_ERROR as the success value.
 */
public enum OneTouchError
{
    /* Indicates no issue. */
    NO_ERROR,

    /* Manager is not ready. */
    MANAGER_NOT_READY,

    /* Bluetooth is turned off. */
    BLUETOOTH_OFF,

    /* Bluetooth is not supported on the device. */
    BLUETOOTH_NOT_SUPPORTED,

    /* Device is not already paired. */
    DEVICE_NOT_PAIRED,

    /* Failed to connect to the device. */
    FAILED_TO_CONNECT,

    /*
     * Operation failed.
     */
    OPERATION_FAILED,

    /*
     * Operation timed out.
     */
    OPERATION_TIMED_OUT,

    /* Illegal arguments */
    INVALID_PARAMETER,

    /* Insufficient power to carry out the operation. */
    INSUFFICIENT_POWER,

    /* Operation is not supported by the device. */
    OPERATION_NOT_SUPPORTED_BY_DEVICE,
}
