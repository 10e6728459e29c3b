package com.fenvevik.devicesync.enumeration;

/**
 * The numeric values 0 to 4 are fixed per constant and are independent of declaration order.
 */
public enum MealTag
{
    NO_TAG(0),  // <p>No meal tag.</p>
    PRE_MEAL(1),    // <p>Blood glucose taken before consuming a meal.</p>
    POST_MEAL(2),   // <p>Blood glucose taken after consuming a meal.</p>
    FASTING(3),     // <p>Blood glucose taken when fasting.</p>
    BEDTIME(4);     // <p>Blood glucose taken at bedtime.</p>

    public int value;

    MealTag(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
