/*
 * Adds nothing to OneTouchBaseOperation; the constructor only passes the device up.
 */
package com.fenvevik.devicesync.model;

/**
 * The operations of one device, as handed out by {@link OneTouchDevice#operations()}.
 */
public class OneTouchOperation extends OneTouchBaseOperation {

    public OneTouchOperation(OneTouchDevice oneTouchDevice) {
        super(oneTouchDevice);
    }
}
