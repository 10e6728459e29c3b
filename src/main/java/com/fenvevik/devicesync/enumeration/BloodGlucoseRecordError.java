package com.fenvevik.devicesync.enumeration;

/**
 * The three values cover a normal reading and the two out-of-range glucose results.
 */
public enum BloodGlucoseRecordError
{
    /*
     * <p>No error on the blood glucose value</p>
     */
    NO_ERROR,

    /*
     * <p>Blood glucose value is too high.</p>
     */
    HIGH_GLUCOSE,

    /*
     * <p>Blood glucose value is too low.</p>
     */
    LOW_GLUCOSE;
}
