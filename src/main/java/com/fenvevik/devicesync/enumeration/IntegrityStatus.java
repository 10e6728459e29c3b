/*
 * Three integrity outcomes, each built with a numeric status code.
 */
package com.fenvevik.devicesync.enumeration;

public enum IntegrityStatus
{
    NOT_CORRUPT( 0 ),
    CORRUPT( 1 ),
    ERROR( 2 );

    IntegrityStatus( int status )
    {
    }
}
