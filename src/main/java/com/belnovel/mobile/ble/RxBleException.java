/*
 * Throwable type for BLE errors, created from a BluetoothError.
 */
package com.belnovel.mobile.ble;

public class RxBleException extends Throwable
{
    public RxBleException(BluetoothError error)
    {
    }
}
