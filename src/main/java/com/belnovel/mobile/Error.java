/*
 * Wraps any throwable; a null cause gives a null message rather than failing.
 */
package com.belnovel.mobile;

/** The failure of a record upload, as handed to {@link SessionListener}. */
public class Error extends java.lang.Error {
    public Error(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
