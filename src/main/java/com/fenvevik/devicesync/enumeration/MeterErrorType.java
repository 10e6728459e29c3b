/*
 * Meter error codes with numeric values, plus a test that tells real faults from out-of-range
 * readings.
 */
package com.fenvevik.devicesync.enumeration;

public enum MeterErrorType
{
    NO_ERROR(0),
    BATTERY_LOW(1),
    SENSOR_MALFUNCTION(2),
    STRIP_UNDER_FILL(3),
    STRIP_INSERTION_ERROR(4),
    HIGH_GLUCOSE(5),
    LOW_GLUCOSE(6),
    HIGH_TEMPERATURE(7),
    LOW_TEMPERATURE(8);

    public int value;

    MeterErrorType( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * High and low glucose are out-of-range readings, not faults, so they return false here, as
     * NO_ERROR does.
     */
    public boolean isError()
    {
        return !( value == NO_ERROR.getValue() ||
                value == HIGH_GLUCOSE.getValue() ||
                value == LOW_GLUCOSE.getValue()
        );
    }
}
