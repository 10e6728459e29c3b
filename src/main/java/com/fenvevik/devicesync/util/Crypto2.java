/*
 * loadOrCreateKey returns the key saved in AnalyticsPrefs when there is one. Otherwise it creates
 * a new key from random bytes, saves it, and returns it.
 */
package com.fenvevik.devicesync.util;

import android.content.Context;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Encryption of the bundle id request header, and the analytics database key. The header key is
 * not part of this source, so encrypt fails; the database key is made once per install and kept.
 */
public class Crypto2 {

    public static String encrypt(String value) throws NoSuchAlgorithmException, InvalidKeyException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException {
        throw new InvalidKeyException("no bundle id key");
    }

    /**
     * Synchronized on the class, so two threads making the first call in this process create and
     * save one key, not two.
     */
    public static synchronized String loadOrCreateKey(Context context) {
        String key = AnalyticsPrefs.readString(context, "DATABASE_KEY");
        if (key == null) {
            // The 32 random bytes become 64 uppercase hex characters through BleUtil.toHexString.
            // Later calls return this saved string unchanged.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = BleUtil.toHexString(bytes);
            AnalyticsPrefs.saveString(context, "DATABASE_KEY", key);
        }
        return key;
    }
}
