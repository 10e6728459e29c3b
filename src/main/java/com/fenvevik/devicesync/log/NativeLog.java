package com.fenvevik.devicesync.log;

import android.content.Context;

/**
 * Entry points implemented in the native logging library.
 */
public final class NativeLog
{
    /**
     * Native method names are the single letters the native library binds to, so renaming these
     * breaks the native binding at load time.
     */
    public static native void b( Context context );

    /**
     * The level is passed as the OneTouchLogLevel ordinal, so the native side depends on the
     * enum's declaration order.
     */
    public static native void a( Context context,
                                 String statement,
                                 int level );
}
