/*
 * Stores the characteristics that service discovery finds; each stays null until its setter runs.
 * Only the bridge RX characteristic has a role beyond storage: getWriteCharacteristic returns it
 * as the target for commands.
 */
package com.fenvevik.devicesync.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holds the meter's characteristics found by service discovery. Commands are written to the
 * bridge RX characteristic; replies arrive on bridge TX.
 */
public class GattCharacteristicRouter {

    public BluetoothGattCharacteristic recordAccessControlPointCharacteristic;
    public BluetoothGattCharacteristic glucoseMeasurementCharacteristic;
    /**
     * Replies arrive on this characteristic, and it is reachable only through this public field,
     * since there is no getter.
     */
    public BluetoothGattCharacteristic bridgeTxCharacteristic;
    public BluetoothGattCharacteristic bridgeRxCharacteristic;

    public void setRecordAccessControlPointCharacteristic(BluetoothGattCharacteristic characteristic) {
        recordAccessControlPointCharacteristic = characteristic;
    }

    public void setGlucoseMeasurementCharacteristic(BluetoothGattCharacteristic characteristic) {
        glucoseMeasurementCharacteristic = characteristic;
    }

    public void setBridgeTxCharacteristic(BluetoothGattCharacteristic characteristic) {
        bridgeTxCharacteristic = characteristic;
    }

    public void setBridgeRxCharacteristic(BluetoothGattCharacteristic characteristic) {
        bridgeRxCharacteristic = characteristic;
    }

    /**
     * Returns null until setBridgeRxCharacteristic is called, so a caller must check before
     * writing a command.
     */
    public BluetoothGattCharacteristic getWriteCharacteristic() {
        return bridgeRxCharacteristic;
    }
}
