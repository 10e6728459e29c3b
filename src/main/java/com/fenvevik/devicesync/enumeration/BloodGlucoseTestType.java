package com.fenvevik.devicesync.enumeration;

/**
 * Each constant carries an explicit numeric value, so reordering the constants does not change
 * that value.
 */
public enum BloodGlucoseTestType
{
    BLOOD_TEST(0),  // <p>Blood testing of the blood glucose.</p>
    CONTROL_SOLUTION(1);    // <p>Test type result to show a glucose value within a known control solution range.</p>

    public int value;

    BloodGlucoseTestType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
