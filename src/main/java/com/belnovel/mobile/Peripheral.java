package com.belnovel.mobile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Abstract implementation for a peripheral device. A peripheral device provides basic, top-level and required functionality for any peripheral and it is created by the {@link PeripheralFactory}.
 */
public abstract class Peripheral implements Serializable, Externalizable {
    /**
     * Only the peripheral ID is written by writeExternal, so that one int is the whole serialized
     * form.
     */
    public static final long serialVersionUID = 0;

    /**
     * Descriptive enumeration of what connection type the peripheral is on.
     */
    public enum ConnectionType {
        /**
         * Bluetooth connection type
         */
        BT("BT", "Bluetooth"),

        /**
         * Samsung S Health connection type
         */
        SHEALTH("SHEALTH", "Samsung Health"),

        /**
         * OCR based connection type.  Scans text from the screen of a device.
         */
        OCR("OCR", "OCR");
        /**
         * Each constant keeps a short name and a long display name.
         */
        public String name;
        public String longName;

        ConnectionType(String name, String longName) {
            this.name = name;
            this.longName = longName;
        }

        /**
         *
         * @return the long descriptive name of this ConnectionType
         */
        public String getLongName() {
            return longName;
        }

        /**
         *
         * @return the descriptive name of this ConnectionType
         */
        public String getName() {
            return name;
        }

    }

    /**
     * Descriptive enumeration of which type of peripheral device this is
     */
    public enum PeripheralType {

        /**
         * Enumeration for a peripheral device that is not defined
         */
        @SerializedName("")
        None("UNKNOWN"),
        /**
         * Enumeration for a peripheral device that is a thermometer
         */
        @SerializedName("Thermometer")
        Thermometer("Thermometer"),
        /**
         * Enumeration for a peripheral device that is a blood pressure monitor
         */
        @SerializedName("Blood Pressure Monitor")
        BloodPressure("Blood Pressure Monitor"),
        /**
         * Enumeration for a peripheral device that is a heart rate monitor
         */
        @SerializedName("Heart Rate Monitor")
        HeartRate("Heart Rate Monitor"),
        /**
         * Enumeration for a peripheral device that is a glucose monitor
         */
        @SerializedName("Glucose Meter")
        GlucoseMeter("Glucose Meter"),
        /**
         * Enumeration for a peripheral device that is a weight scale.
         */
        @SerializedName("Weight Scale")
        WeightScale("Weight Scale"),
        /**
         * Enumeration for a peripheral device that is a pulse oximeter.
         */
        @SerializedName("Pulse Oximeter")
        PulseOximeter("Pulse Oximeter");
        public final String name;

        PeripheralType(String name) {
            this.name = name;
        }

        /**
         *
         * @return the descriptive name of the peripheral device type.
         */
        public String getName() {
            return name;
        }
    }

    @Expose
    @SerializedName("ID")
    public int peripheralID;

    @Expose
    @SerializedName("Type")
    public PeripheralType peripheralType;

    @Expose
    @SerializedName("Model")
    public String model;

    @Expose
    @SerializedName("Manufacturer")
    public String manufacturer;

    @Expose
    @SerializedName("PeripheralImageURL")
    public String imageUrl;

    @Expose
    @SerializedName("Disabled")
    public boolean disabled;

    /**
     * Helper method that uses the {@link PeripheralFactory} to get a new instance of a given connection type on a peripheral device
     *
     * @param connectionType The connection type the peripheral is expected to connect with
     * @param peripheralID the ID of the peripheral device
     * @return a peripheral device of type peripheralID on a given connection type, or null if none is found.
     */
    public static Peripheral getPeripheralForConnectionTypeAndId(String connectionType, int peripheralID) {
        Peripheral peripheral = null;
        // IDs of zero or below and empty connection types return null without asking the factory.
        if (peripheralID > 0 && connectionType != null && !connectionType.isEmpty()) {
            peripheral = PeripheralFactory.getPeripheral(connectionType, peripheralID);
        }
        return peripheral;
    }

    /**
     * Top-level peripheral constructor
     */
    public Peripheral() {
        // The no-argument form leaves the connection type null; a subclass or copy must set it.
        this.connectionType = null;
    }

    /**
     * Copy the fields of one top-level {@link Peripheral} to another
     *
     * @param peripheral the item to copy
     */
    public void copy(Peripheral peripheral) {
        // Every field is copied, the connection type included.
        this.peripheralID = peripheral.peripheralID;
        this.peripheralType = peripheral.peripheralType;
        this.model = peripheral.model;
        this.manufacturer = peripheral.manufacturer;
        this.imageUrl = peripheral.imageUrl;
        this.disabled = peripheral.disabled;
        this.connectionType = peripheral.connectionType;
    }

    /**
     * Determine if two {@link Peripheral}s are equal
     *
     * @param o item to compare to
     * @return true if the passed in {@link Peripheral} id is equal to this {@link Peripheral} id
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses only the ID, so two peripherals with the same ID but other fields
        // differing are equal; hashCode is not overridden to match.
        return o != null && o instanceof Peripheral && ((Peripheral) o).peripheralID == this.peripheralID;
    }

    public ConnectionType connectionType;

    /**
     *
     * @return the connection type of this {@link Peripheral}
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     *
     * @return the image url value for this {@link Peripheral} device.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     *
     * @return the manufacturer of this {@link Peripheral} device.
     */
    public String getManufacturer() {
        return manufacturer;
    }

    /**
     *
     * @return the model of this {@link Peripheral} device.
     */
    public String getModel() {
        return model;
    }

    /**
     *
     * @return the concatenation of the manufacturer and model of this {@link Peripheral} device.
     */
    public String getName() {
        // A null manufacturer or model shows as the text "null", e.g. "null X1".
        return manufacturer + " " + model;
    }

    /**
     *
     * @return the id of this {@link Peripheral} device.
     */
    public int getPeripheralID() {
        return peripheralID;
    }

    /**
     *
     * @return the name of the {@link PeripheralType} of this {@link Peripheral} device.
     */
    public String getPeripheralType() {
        // Throws when the type is null; getType returns None in that case instead.
        return peripheralType.getName();
    }

    /**
     *
     * @return the {@link PeripheralType} enumeration of this {@link Peripheral} device.
     */
    public PeripheralType getType() {
        return this.peripheralType == null ? PeripheralType.None : this.peripheralType;
    }

    /**
     *
     * @return true if the {@link Peripheral} is disabled, false otherwise
     */
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Only the ID is restored, so every other field keeps its default after reading back.
        peripheralID = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeInt(peripheralID);
    }

    /**
     * Top-level abstraction of a Peripheral device.
     *
     * @param connectionType The type of connection to this peripheral.
     */
    public Peripheral(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
}
