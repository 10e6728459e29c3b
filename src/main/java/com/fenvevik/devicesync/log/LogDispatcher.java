/*
 * Static bridge from Java logging calls to the native library: initialize prepares it, and
 * writeLog passes each statement with its numeric level.
 */
package com.fenvevik.devicesync.log;

import android.content.Context;

public final class LogDispatcher
{
    /*
     * Forwards to the native logging implementation.
     */
    public static void initialize( Context context )
    {
        NativeLog.b( context );
    }

    public static void writeLog( Context context,
                                 String statement,
                                 int level )
    {
        NativeLog.a( context, statement, level );
    }
}
