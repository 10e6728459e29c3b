/*
 * Process-wide logger that filters statements by a configurable level before passing them to the
 * native dispatcher. The native side is initialized only when the level is set to something other
 * than NONE, so setLogLevel should run first.
 */
package com.fenvevik.devicesync.log;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.enumeration.OneTouchLogLevel;

public final class OneTouchLogger
{
    public static OneTouchLogger instance;
    /**
     * Starts at NONE, so only statements at level NONE pass until a level is set.
     */
    public OneTouchLogLevel      logLevel = OneTouchLogLevel.NONE;

    public static OneTouchLogger getInstance()
    {
        if( instance == null )
            instance = new OneTouchLogger();

        return instance;
    }


    public void setLogLevel( final @NonNull Context context,
                             final @NonNull OneTouchLogLevel logLevel )
    {
        if( logLevel != OneTouchLogLevel.NONE )
        {
            LogDispatcher.initialize( context );
        }

        this.logLevel = logLevel;
    }


    public void logDebug( final @NonNull Context       _context,
                          final @NonNull String data )
    {
        log( _context, data, OneTouchLogLevel.DEBUG );
    }

    public void log( final @NonNull Context _context,
                     final @NonNull String statement,
                     final @NonNull OneTouchLogLevel level )
    {
        // Ordinals run from NONE 0 to DEBUG 3. A statement passes when its level is at or below
        // the set one, so at WARNING both ERROR and WARNING pass and DEBUG is dropped.
        if( logLevel.ordinal() >= level.ordinal() )
        {
            // The application context goes to the native side instead of the caller's context.
            final Context context = _context.getApplicationContext();
            LogDispatcher.writeLog( context, statement, level.ordinal() );
        }
    }
}
