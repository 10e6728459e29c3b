/*
 * Tracks one meter between discovery and connection. It keeps the fixed device and advertisement,
 * plus the mutable gatt handle, connecting flag and retry count. The class only stores these
 * values and opens no connection itself.
 */
package com.fenvevik.devicesync.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * A meter found by the scan, with its advertisement, while its device information is read.
 */
public class DeviceConnection {

    /**
     * Stored by reference, so the caller's array is not copied.
     */
    public final byte[] advertisementData;
    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public boolean connecting;
    /**
     * Starts at 0; the class offers only incrementRetryCount and has no reset.
     */
    public int retryCount;

    public DeviceConnection(byte[] advertisementData, BluetoothDevice device) {
        this.advertisementData = advertisementData;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getAdvertisementData() {
        return advertisementData;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incrementRetryCount() {
        retryCount++;
    }
}
