/*
 * Static wrapper over one private SharedPreferences file that holds the passive peripherals as a
 * string set of ids and one int anchor per device under a prefixed key. Writes use apply, so they
 * reach memory at once and disk in the background. prefs needs the SDK's application context, so
 * every method throws NullPointerException before the SDK is initialized.
 */
package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.mobile.BelnovelMobile;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's Bluetooth preferences: the passive peripherals (by id) and each device's last read
 * record anchor (by MAC address).
 */
public final class BLESharedPrefsManager {
    public static final String PREFS_NAME = "belnovel_ble";
    public static final String KEY_PASSIVE_PERIPHERALS = "passive_peripherals";
    public static final String ANCHOR_PREFIX = "anchor_";

    public static SharedPreferences prefs() {
        return BelnovelMobile.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Set<BluetoothPeripheral> getPassivePeripherals() {
        Set<BluetoothPeripheral> peripherals = new HashSet<>();
        // Ids are stored as decimal strings; any id that no longer matches a known peripheral is
        // dropped.
        for (String id : prefs().getStringSet(KEY_PASSIVE_PERIPHERALS, new HashSet<String>())) {
            BluetoothPeripheral peripheral = BluetoothPeripheral.getPeripheralForID(Integer.parseInt(id));
            if (peripheral != null) {
                peripherals.add(peripheral);
            }
        }
        return peripherals;
    }

    public static void setPassivePeripherals(Set<BluetoothPeripheral> peripherals) {
        Set<String> ids = new HashSet<>();
        if (peripherals != null) {
            for (BluetoothPeripheral peripheral : peripherals) {
                ids.add(String.valueOf(peripheral.getPeripheralID()));
            }
        }
        // A new set is always written, since SharedPreferences may ignore edits made to a set it
        // returned; null stores an empty set.
        prefs().edit().putStringSet(KEY_PASSIVE_PERIPHERALS, ids).apply();
    }

    /** 0, the start of the device's records, when none is stored. */
    public static int getAnchorForDevice(String macAddress) {
        return prefs().getInt(ANCHOR_PREFIX + macAddress, 0);
    }

    public static void saveAnchorForDevice(String macAddress, int anchor) {
        // The key is the prefix plus the address text, so the same address in a different letter
        // case gets a separate anchor.
        prefs().edit().putInt(ANCHOR_PREFIX + macAddress, anchor).apply();
    }

    public static void clearAnchors() {
        SharedPreferences.Editor editor = prefs().edit();
        // Only keys with the anchor prefix are removed, which leaves the passive peripheral set in
        // place; all removals go out in one apply.
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            if (entry.getKey().startsWith(ANCHOR_PREFIX)) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }
}
