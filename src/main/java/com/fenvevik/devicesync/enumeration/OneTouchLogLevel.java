package com.fenvevik.devicesync.enumeration;

/**
 * Declaration order is the verbosity scale that OneTouchLogger compares by ordinal. Inserting or
 * reordering values changes filtering and the level the native side receives.
 */
public enum OneTouchLogLevel
{
    NONE,
    ERROR,
    WARNING,
    DEBUG;
}
