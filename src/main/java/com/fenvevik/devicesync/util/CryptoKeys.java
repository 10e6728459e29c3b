/*
 * A static holder with one public constant that other classes read directly.
 */
package com.fenvevik.devicesync.util;

/**
 * Keys of the meter protocol. The premium-mode AES key is not part of this source, so it is
 * null and enabling premium mode fails.
 */
public class CryptoKeys {

    public static final byte[] aesKey = null;
}
