package com.fenvevik.devicesync.enumeration;

/**
 * Readiness and Bluetooth availability are reported as one state value.
 */
public enum OneTouchDeviceManagerState
{

    /** <p>Manager is not ready.</p> */
    NOT_READY,

    /** <p>Manager is ready.</p> */
    READY,

    /** <p>Bluetooth is off.</p> */
    BLUETOOTH_OFF,

    /** <p>Bluetooth is not supported by the device.</p> */
    BLUETOOTH_NOT_SUPPORTED;
}
