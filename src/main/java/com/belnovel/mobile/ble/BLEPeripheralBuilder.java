/*
 * Adapter that lets the generic peripheral factory create Bluetooth peripherals by handing both
 * the id lookup and the supported list to BluetoothPeripheral's static methods.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.PeripheralFactory;

import java.util.List;

/** Builds the Bluetooth peripherals of the catalogue for {@link PeripheralFactory}. */
public class BLEPeripheralBuilder implements PeripheralFactory.PeripheralBuilder<BluetoothPeripheral> {
    @Override
    public BluetoothPeripheral buildPeripheral(int id) {
        return BluetoothPeripheral.getPeripheralForID(id);
    }

    @Override
    public List<BluetoothPeripheral> getSupportedPeripherals() {
        return BluetoothPeripheral.getSupportedPeripherals();
    }
}
