/*
 * Constant order is the wire code, from NO_COMMENT at 0 to OTHER at 11, so inserting or reordering
 * constants shifts every later code.
 */
package com.fenvevik.devicesync.enumeration;

/**
 * Comment of a glucose record, by its wire ordinal.
 */
public enum BloodGlucoseCommentType {
    NO_COMMENT,
    NOT_ENOUGH_FOOD,
    TOO_MUCH_FOOD,
    MILD_EXERCISE,
    HARD_EXERCISE,
    MEDICATION,
    STRESS,
    ILLNESS,
    FEEL_HYPO,
    MENSES,
    VACATION,
    OTHER
}
