/*
 * Device controller for read mode: a successful GATT connection leads to service discovery, and
 * discovery leads to writing the Client Characteristic Configuration descriptor of the reading
 * characteristic, which in BLE turns on notifications or indications. A failed connection reports
 * ConnectionFailure.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

public class BluetoothReadingController extends BluetoothController {

    public BluetoothReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }


    @Override
    public void onGattConnected(RxBleDevice device, RxBleConnection connection, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            discoverServices(device, connection);
        } else {
            handleError(BluetoothError.ConnectionFailure);
        }
    }


    @Override
    public void onServicesDiscovered(RxBleDevice device, RxBleConnection connection, int status) {
        // The characteristic is looked up by the peripheral's reading-service and characteristic
        // UUID strings.
        BluetoothGattCharacteristic readingCharacteristic = findCharacteristic(connection, getBluetoothPeripheral().getReadingServiceUUID(), getBluetoothPeripheral().getCharacteristicUUID());

        writeClientCharacteristicConfigurationDescriptorProperty(device, connection, readingCharacteristic);
    }


    @Override
    public ControllerMode operation() {
        return ControllerMode.READ;
    }
}
