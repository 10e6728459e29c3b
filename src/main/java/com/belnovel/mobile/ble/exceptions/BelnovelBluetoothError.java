package com.belnovel.mobile.ble.exceptions;

import com.belnovel.mobile.ble.BluetoothError;

/**
 * BLE error wrapping a {@link BluetoothError}
 */

public class BelnovelBluetoothError extends Throwable {

    /**
     * May hold null if constructed with null; nothing here rejects it.
     */
    public final BluetoothError error;

    /**
     * Creates a Belnovel BLE error
     *
     * @param error the bluetooth error that has occurred
     */
    public BelnovelBluetoothError(BluetoothError error) {
        this.error = error;
    }

    /**
     * Returns the bluetooth error that was used to create this error
     *
     * @return the Bluetooth Error
     */
    public BluetoothError getError() {
        return error;
    }
}
