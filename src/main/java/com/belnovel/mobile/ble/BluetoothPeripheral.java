/*
 * Holds the catalogue of Bluetooth peripherals read from a bundled JSON asset, along with each
 * entry's connection settings and helpers that turn its stored strings into UUIDs and a
 * device-name pattern. The static list is filled by loadPeripherals, which runs when
 * BelnovelMobile reports initialization and again lazily whenever the list is null or empty at
 * query time. Every static lookup first checks BLE feature access. Instances read back through
 * readExternal refresh themselves from the catalogue entry with the same peripheral ID. Session
 * data is kept in the shared Session, keyed by peripheral ID and then device address.
 */
package com.belnovel.mobile.ble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.belnovel.common.GsonUtil;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothPeripheral extends Peripheral {
    /**
     * The JSON keys given by SerializedName differ from the Java field names; Gson fills these
     * fields in loadPeripherals, and copy replaces them all at once.
     */
    @Expose @SerializedName("CharacteristicID") public String characteristicUUID;
    @Expose @SerializedName("RequiresPairing") public Boolean requiresPairing;
    @Expose @SerializedName("Options") public Integer options;
    @Expose @SerializedName("ConnectionTimeout") public Integer connectionTimeoutInterval;
    @Expose @SerializedName("ReadingTimeout") public Integer readingTimeoutInterval;
    @Expose @SerializedName("BroadcastingName") public String broadcastingName;
    @Expose @SerializedName("BroadcastingServiceID") public String broadcastingServiceUUID;
    @Expose @SerializedName("ReadingServiceID") public String readingServiceUUID;
    @Expose @SerializedName("Instruction") public String instruction;
    @Expose @SerializedName("PairingInstruction") public String pairingInstruction;
    @Expose @SerializedName("ReadingInstruction") public String readingInstruction;
    @Expose @SerializedName("LibVersion") public String version;
    /**
     * This default PIN stays in place unless setPinString or copy replaces it.
     */
    @Expose public String pinString = "000000";
    /**
     * getRegexPattern compiles this lazily from broadcastingName and then caches it, so later
     * changes to broadcastingName have no effect unless this field is reset to null.
     */
    @Expose public Pattern regexPattern;

    /**
     * Cache of the enabled catalogue entries; it is null until the first load, and each load
     * empties and refills it.
     */
    public static transient List<BluetoothPeripheral> peripherals;


    /**
     * Searches a fresh copy of the catalogue in order and returns the first entry whose ID
     * matches, or null when none does.
     */
    public static BluetoothPeripheral getPeripheralForID(int peripheralID) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        BluetoothPeripheral result = null;
        List<BluetoothPeripheral> peripherals = getSupportedPeripherals();
        for (BluetoothPeripheral peripheral : peripherals) {
            if (peripheral.getPeripheralID() == peripheralID) {
                result = peripheral;
                break;
            }
        }
        return result;
    }


    /**
     * Builds a new list of the entries whose type is the given enum constant; the list is empty
     * when nothing matches.
     */
    public static List<BluetoothPeripheral> getPeripheralsForType(PeripheralType type) {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        List<BluetoothPeripheral> peripherals = getSupportedPeripherals();
        List<BluetoothPeripheral> filteredPeripherals = new ArrayList<>();
        for (BluetoothPeripheral peripheral : peripherals) {
            if (peripheral.getType() == type) {
                filteredPeripherals.add(peripheral);
            }
        }
        return filteredPeripherals;
    }


    public static List<BluetoothPeripheral> getSupportedPeripherals() {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }
        // An empty list also triggers a reload, so a load that hit an IOException and left the
        // list empty is retried on the next call.
        if ((peripherals == null || peripherals.isEmpty())) {
            loadPeripherals();
        }
        // Returns a shallow copy: callers can change the list without touching the cache, but the
        // peripheral objects themselves are shared.
        return new ArrayList<BluetoothPeripheral>(peripherals);
    }


    public static void loadPeripherals() {
        try {
            // The list is replaced before reading, so entries from any earlier load are dropped,
            // and a failed read leaves an empty cache rather than a stale one.
            peripherals = new ArrayList<>();
            InputStream stream = BelnovelMobile.getApplicationContext().getAssets().open("json/bluetooth.json");
            JsonReader reader = GsonUtil.getInstance().newJsonReader(new InputStreamReader(stream));
            // Gson creates the array as BluetoothPeripheral[], so each element is cast back to
            // that type below.
            Peripheral[] bluetoothPeripherals = GsonUtil.getInstance().fromJson(reader, BluetoothPeripheral[].class);
            for (Peripheral p : bluetoothPeripherals) {
                // Entries flagged as disabled are skipped, so no lookup or type filter ever
                // returns them.
                if (!p.isDisabled()) {
                    peripherals.add((BluetoothPeripheral)p);
                }
            }
            // Registers the builder for the BT connection type with the factory after the list is
            // filled; this happens on every load that reads the asset without error.
            PeripheralFactory.addPeripheralBuilder(ConnectionType.BT.getName(), new BLEPeripheralBuilder());
        } catch (IOException e) {
            BelnovelLog.e(e);
        }
    }


    /**
     * Reloads the catalogue once the SDK reports it is initialized, because the asset is opened
     * through the application context.
     */
    public static BelnovelMobile.BelnovelMobileListener initListener = new BelnovelMobile.BelnovelMobileListener() {
        @Override public void onInitialized() {loadPeripherals();}
    };


    static {
        // Runs at class initialization. It must come after the initListener declaration, because
        // static initializers run in textual order and an earlier block would register null.
        BelnovelMobile.getInstance().addListener(initListener);
    }


	/**
	 * Sets the connection type to BT for every instance, including the ones Gson creates while
	 * loading.
	 */
	public BluetoothPeripheral() {
        super(ConnectionType.BT);
    }


    /**
     * Copies the base fields through super.copy and then every Bluetooth field. The argument must
     * be a BluetoothPeripheral, or the cast throws ClassCastException.
     */
    public void copy(Peripheral peripheral) {
        super.copy(peripheral);
        BluetoothPeripheral btPeripheral = (BluetoothPeripheral)peripheral;
        broadcastingName = btPeripheral.broadcastingName;
        broadcastingServiceUUID = btPeripheral.broadcastingServiceUUID;
        readingServiceUUID = btPeripheral.readingServiceUUID;
        characteristicUUID = btPeripheral.characteristicUUID;
        requiresPairing = btPeripheral.requiresPairing;
        options = btPeripheral.options;
        connectionTimeoutInterval = btPeripheral.connectionTimeoutInterval;
        readingTimeoutInterval = btPeripheral.readingTimeoutInterval;
        version = btPeripheral.version;
        pairingInstruction = btPeripheral.pairingInstruction;
        instruction = btPeripheral.instruction;
        readingInstruction = btPeripheral.readingInstruction;
        regexPattern = btPeripheral.regexPattern;
        pinString = btPeripheral.pinString;
    }


    /**
     * Equality is the base comparison plus the requirement that the other object is also a
     * BluetoothPeripheral.
     */
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof BluetoothPeripheral;
    }


    public String getBroadcastingName() {
        return broadcastingName;
    }


    /**
     * A four-character value is treated as a 16-bit code and expanded to a full UUID through
     * CompatBluetoothUuid; any other value must be in the 8-4-4-4-12 hex form. Any exception,
     * including one from a null or malformed string, is swallowed and null is returned.
     */
    public UUID getBroadcastingService() {
        UUID service = null;
        try {
            if (broadcastingServiceUUID.length() == 4) {
                service = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(broadcastingServiceUUID).getUuid();
            } else {
                service = UUID.fromString(broadcastingServiceUUID);
            }
        } catch (Exception e) { }
        return service;
    }


    public String getBroadcastingServiceUUID() {
        return broadcastingServiceUUID;
    }


    /**
     * Parses characteristicUUID with the same rules as getBroadcastingService, returning null for
     * a null or unparseable value.
     */
    public UUID getCharacteristic() {
        UUID characteristic = null;
        try {
            if (characteristicUUID.length() == 4) {
                characteristic = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUUID).getUuid();
            } else {
                characteristic = UUID.fromString(characteristicUUID);
            }
        } catch (Exception e) { }
        return characteristic;
    }


    public String getCharacteristicUUID() {
        return characteristicUUID;
    }


    public Integer getConnectionTimeoutInterval() {
        return connectionTimeoutInterval;
    }


    public String getInstruction() {
        return instruction;
    }


    public Integer getOptions() {
        return options;
    }


    public String getPairingInstruction() {
        return pairingInstruction;
    }


    public String getPinString() {
        return pinString;
    }


    public String getReadingInstruction() {
        return readingInstruction;
    }


    /**
     * Parses readingServiceUUID with the same four-character and full-form rules, returning null
     * on any parsing failure.
     */
    public UUID getReadingService() {
        UUID service = null;
        try {
            if (readingServiceUUID.length() == 4) {
                service = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(readingServiceUUID).getUuid();
            } else {
                service = UUID.fromString(readingServiceUUID);
            }
        } catch (Exception e) { }
        return service;
    }


    public String getReadingServiceUUID() {
        return readingServiceUUID;
    }


    public Integer getReadingTimeoutInterval() {
        return readingTimeoutInterval;
    }


    /**
     * Treats broadcastingName as a regular expression, matched case-insensitively with Unicode
     * case folding; a null name compiles an empty pattern instead.
     */
    public Pattern getRegexPattern() {
        if (regexPattern == null) {
            if (broadcastingName != null) {
                regexPattern = Pattern.compile(broadcastingName, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } else {
                regexPattern = Pattern.compile("");
            }
        }
        return regexPattern;
    }


    /**
     * Fetches this peripheral's per-address map from the Session and returns the entry for the
     * given address, or null when that address has none.
     */
    public ConcurrentHashMap<String, Object> getSessionData(String address) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> peripheralsData = Session.getInstance().getDataForBluetoothPeripheralID(getPeripheralID());
        return peripheralsData.get(address);
    }


    public String getVersion() {
        return version;
    }


    /**
     * Uses find, so the pattern may match anywhere in the name. For example, with broadcastingName
     * "scale", both "MyScale 2" and "SCALE" match. A null name returns false without compiling the
     * pattern.
     */
    public boolean matchesRegexPattern(String deviceName) {
        boolean foundMatch = false;
        if (deviceName != null) {
            Matcher matcher = getRegexPattern().matcher(deviceName);
            foundMatch = matcher.find();
        }
        return foundMatch;
    }


    /**
     * Only the base fields come from the stream. The Bluetooth fields are then copied from the
     * current catalogue entry with the restored ID, a lookup that runs the BLE access check and
     * may trigger a catalogue load. If no enabled entry has that ID, those fields keep their
     * constructor defaults.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        BluetoothPeripheral catalogued = BluetoothPeripheral.getPeripheralForID(getPeripheralID());
        if (catalogued != null) {
            this.copy(catalogued);
        }
    }


    public Boolean requiresPairing() {
        return  requiresPairing;
    }


    public void setPinString(String pinString) {
        this.pinString = pinString;
    }


    /**
     * Reads the peripheral's map from the Session, adds or replaces the entry for the address, and
     * writes the map back. ConcurrentHashMap rejects a null address or null data with a
     * NullPointerException.
     */
    public void setSessionData(String address, ConcurrentHashMap<String, Object> data) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> peripheralsData = Session.getInstance().getDataForBluetoothPeripheralID(getPeripheralID());
        peripheralsData.put(address, data);
        Session.getInstance().setDataForBluetoothPeripheral(getPeripheralID(), peripheralsData);
    }


    /**
     * Pairs each option name with an integer code, which getValue returns.
     */
    public enum BluetoothPeripheralOption {
        BluetoothPeripheralOptionNone(0),
        BluetoothPeripheralOptionConnectsAfterMeasurement(1);

        public int option;

        BluetoothPeripheralOption(int option) {
            this.option = option;
        }

        public int getValue() {
            return option;
        }
    }
}
