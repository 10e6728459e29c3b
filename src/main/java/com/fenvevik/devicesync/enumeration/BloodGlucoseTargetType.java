package com.fenvevik.devicesync.enumeration;

/**
 * The values pair up as high and low bounds for general, pre-meal and post-meal target ranges.
 */
public enum BloodGlucoseTargetType
{
    /** <p>High blood glucose target range value.</p> */
    HIGH,

    /** <p>Low blood glucose target range value.</p> */
    LOW,

    /** <p>High Pre meal blood glucose target range value.</p> */
    BEFORE_MEAL_HIGH,

    /** <p>Low Pre meal blood glucose target range value.</p> */
    BEFORE_MEAL_LOW,

    /** <p>High Post meal blood glucose target range value.</p> */
    AFTER_MEAL_HIGH,

    /** <p>Low Post meal blood glucose target range value.</p> */
    AFTER_MEAL_LOW;
}
