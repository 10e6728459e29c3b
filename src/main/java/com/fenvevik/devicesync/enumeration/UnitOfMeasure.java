package com.fenvevik.devicesync.enumeration;

/**
 * Only two units are represented.
 */
public enum UnitOfMeasure
{
    /*
     * <p>Unit of measure is mg/dL</p>
     */
    MGDL,

    /*
     * <p>Unit of measure is mmol/L</p>
     */
    MMOLL
}
