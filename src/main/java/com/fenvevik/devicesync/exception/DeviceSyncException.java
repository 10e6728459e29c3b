package com.fenvevik.devicesync.exception;

/**
 * It carries no message or cause.
 */
public class DeviceSyncException extends Exception
{
    public DeviceSyncException()
    {
        super();
    }
}
