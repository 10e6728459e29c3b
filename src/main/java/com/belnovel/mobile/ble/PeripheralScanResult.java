package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanRecord;

import java.util.Arrays;
import java.util.Objects;

/**
 * Contains the results of a {@link ScanResult} along with the associated {@link BluetoothPeripheral}
 */
public class PeripheralScanResult {
    /**
     * The {@link BluetoothPeripheral} associated with this {@link ScanResult}
     */
    public final BluetoothPeripheral peripheral;
    /**
     * The information gathered from this {@link ScanRecord} (the broadcasted information from the peripheral at the time)
     */
    public final ScanRecord scanRecord;
    /**
     * Contains the {@link RxBleDevice} of the associated peripheral
     */
    public final RxBleDevice device;
    /**
     * The type of the scan callback for the RxBleDevice
     */
    public final ScanCallbackType scanCallbackType;
    /**
     * The time of when the scan was taken
     */
    public final Long scanTime;

    /**
     * The default constructor for a PeripheralScanResult. Used as convenience for grabbing all necessary information on a {@link BluetoothPeripheral}
     * When scanning for the peripheral
     *
     * @param peripheral       supported by our api.
     * @param device           The {@link RxBleDevice} associated with the peripheral found.
     * @param scanRecord       the scanrecord containing the various information that was scanned
     * @param scanCallbackType The type of the scan that was done to find the {@link RxBleDevice}
     * @param scanTime         The time that the scan was taken
     */
    public PeripheralScanResult(BluetoothPeripheral peripheral, RxBleDevice device, ScanRecord scanRecord, ScanCallbackType scanCallbackType, Long scanTime) {
        this.peripheral = peripheral;
        this.scanRecord = scanRecord;
        this.device = device;
        this.scanCallbackType = scanCallbackType;
        this.scanTime = scanTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets subclasses compare equal, and hashCode below uses the same five fields
        // to stay consistent.
        if (!(o instanceof PeripheralScanResult)) return false;
        PeripheralScanResult that = (PeripheralScanResult) o;
        return Objects.equals(getPeripheral(), that.getPeripheral()) &&
                Objects.equals(getDevice(), that.getDevice()) &&
                Objects.equals(getScanRecord(), that.getScanRecord()) &&
                getScanCallbackType() == that.getScanCallbackType() &&
                Objects.equals(getScanTime(), that.getScanTime());
    }

    /**
     * Gets the associated RxBleDevice
     *
     * @return the RxBleDevice associated with this peripheral.
     */
    public RxBleDevice getDevice() {
        return device;
    }

    /**
     * Gets the associated {@link BluetoothPeripheral}
     *
     * @return the supported BelnovelPeripheral associated with this peripheral.
     */
    public BluetoothPeripheral getPeripheral() {
        return peripheral;
    }

    /**
     * Gets the associated {@link ScanCallbackType} for this {@link ScanResult}.
     *
     * @return the type of callback for this scan result.
     */
    public ScanCallbackType getScanCallbackType() {
        return scanCallbackType;
    }

    /**
     * Gets the associated scan record/broadcasted information for this {@link ScanResult}.
     *
     * @return the scan record broadcasted by the peripheral at the time.
     */
    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    /**
     * Gets the associated time that this peripheral was scanned
     *
     * @return the scan time in milliseconds
     */
    public Long getScanTime() {
        return scanTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPeripheral(), getDevice(), getScanRecord(), getScanCallbackType(), getScanTime());
    }

    @Override
    public String toString() {
        // Throws NullPointerException if peripheral, device or scanRecord is null.
        return "PeripheralScanResult{" +
                "peripheral=" + peripheral.getPeripheralID() +
                ", address=" + device.getMacAddress() +
                ", name=" + device.getName() +
                ", scanRecord=" + Arrays.toString(scanRecord.getBytes()) +
                ", scanCallbackType=" + scanCallbackType +
                ", scanTime=" + scanTime +
                '}';
    }
}
