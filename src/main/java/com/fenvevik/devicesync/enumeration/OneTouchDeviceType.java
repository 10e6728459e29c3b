/*
 * Identifies meter models by a one-character code and by a JSON key, and Jackson uses the key to
 * read and write the type. UNKNOWN is built with no arguments, so its code is the zero char and
 * its key is null.
 */
package com.fenvevik.devicesync.enumeration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum OneTouchDeviceType
{
    VERIO_FLEX('Z', "OneTouchVerioFlex"),   /* Refers to OneTouchVerioFlex meter */

    SELECT_PLUS_FLEX('G', "OneTouchSelectPlusFlex"),    /* Refers to OneTouchSelectPlusFlex meter */

    ULTRA_PLUS_FLEX('F', "OneTouchUltraPlusFlex"),    /* Refers to OneTouchUltraPlusFlex meter */

    VERIO_REFLECT('K', "OneTouchVerioReflect"),   /* Refers to OneTouchVerioReflect meter */

    ULTRA_PLUS_REFLECT('P', "OneTouchUltraPlusReflect"),

    UNKNOWN;

    public char code;
    public String jsonKey;

    OneTouchDeviceType()
    {
    }

    OneTouchDeviceType( char _code,
                        String _jsonKey )
    {
        code = _code;
        jsonKey = _jsonKey;
    }


    @NonNull
    public static OneTouchDeviceType fromCharType( char code )
    {
        // An unmatched code falls back to UNKNOWN, so the result is never null.
        for( OneTouchDeviceType deviceType : OneTouchDeviceType.values() )
        {
            if( code == deviceType.code )
            {
                return deviceType;
            }
        }

        return UNKNOWN;
    }

    @JsonCreator
    @Nullable
    public static OneTouchDeviceType fromJsonKey( String jsonKey )
    {
        for( OneTouchDeviceType deviceType : OneTouchDeviceType.values() )
        {
            // The null check skips UNKNOWN. An unmatched or null key returns null, so JSON never
            // produces UNKNOWN.
            if( deviceType.jsonKey != null && deviceType.jsonKey.equals( jsonKey ))
            {
                return deviceType;
            }
        }

        return null;
    }


    /*
     * Returns if the device type is a reflect meter or not
     */
    public boolean isReflectMeter()
    {
        // Compares keys, so UNKNOWN, whose key is null, gives false.
        return
            VERIO_REFLECT.jsonKey.equals( this.jsonKey ) ||
            ULTRA_PLUS_REFLECT.jsonKey.equals( this.jsonKey );
    }

    @JsonValue
    public String toJsonValue()
    {
        // UNKNOWN serializes as null.
        return jsonKey;
    }
}
