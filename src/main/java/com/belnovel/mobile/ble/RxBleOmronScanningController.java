package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Omron controller used in SCAN mode. It bonds before running the shared Omron flow and parses no
 * records itself.
 */
public class RxBleOmronScanningController extends RxBleOmronController
{
    public RxBleOmronScanningController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral)
    {
        super(device, bluetoothPeripheral);
    }

    /**
     * Creates a bond on the provided device if no bond exists
     * @param device the device to attempt to bond with
     * @return an Observable that attempts to create a bond, or will emit the device instantly if no bond needs to be created
     */
    public Observable<RxBleDevice> createRxBond(final RxBleDevice device) {
        return RxBondReceiver.asObservable(device);
    }

    @Override
    public BluetoothController.ControllerMode operation()
    {
        return BluetoothController.ControllerMode.SCAN;
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device)
    {
        // The bond must exist before connecting; the Omron flow starts only after the bond
        // observable emits the device.
        return createRxBond(device).flatMap(new Function<RxBleDevice, Observable<Record>>() {
            @Override
            public Observable<Record> apply(RxBleDevice rxBleDevice) {
                return RxBleOmronScanningController.super.prepareRxDevice(rxBleDevice);
            }
        });
    }

    /**
     * Always returns null, so this controller yields no record values.
     */
    @Override
    public Record parseRecord(final byte[] characteristicValue)
    {
        return null;
    }
}
