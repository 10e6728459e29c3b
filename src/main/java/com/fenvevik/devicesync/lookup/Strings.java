package com.fenvevik.devicesync.lookup;

/**
 * Used for getting key->value String look up data from the native library.
 */
@SuppressWarnings("all")
public final class Strings {

	/**
	 * Returns the lookup values from the native library, ordered to match StringKey ordinals.
	 */
	public static native String[] get();
}
