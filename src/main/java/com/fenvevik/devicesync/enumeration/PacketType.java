package com.fenvevik.devicesync.enumeration;

/**
 * These are the packet kinds used in meter communication.
 */
public enum PacketType
{
    UNKNOWN,
    BEGIN_SEQUENCE,
    TRANSFER,
    ACKNOWLEDGE,
    NOT_ACKNOWLEDGE;
}
