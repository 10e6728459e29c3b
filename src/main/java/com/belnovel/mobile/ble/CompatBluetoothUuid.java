/*
 * Builds full 128-bit UUIDs from short 16-bit Bluetooth codes by padding them onto the standard
 * base UUID, and can wrap the result as a ParcelUuid.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Bluetooth SIG 16-bit codes as full UUIDs on the SIG base UUID.
 */
public final class CompatBluetoothUuid {
    public static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    public static UUID getUUIDfrom16BitCode(String code) {
        // Example: code "180d" yields "0000180d-0000-1000-8000-00805f9b34fb".
        return UUID.fromString("0000" + code + BASE_UUID_SUFFIX);
    }

    public static ParcelUuid getParcelUUIDfrom16BitCode(String code) {
        return new ParcelUuid(getUUIDfrom16BitCode(code));
    }

    /** A 4-hex code or a full UUID. */
    public static UUID getUUIDfromString(String uuid) {
        // Strings of four characters or fewer are treated as 16-bit codes; longer ones must
        // already be full UUID text.
        return uuid.length() <= 4 ? getUUIDfrom16BitCode(uuid) : UUID.fromString(uuid);
    }
}
