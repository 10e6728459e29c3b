package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

/**
 * Generic SCAN-mode controller that only bonds and never produces records.
 */
public class RxBleScanningController extends RxBleController
{
    public RxBleScanningController(RxBleDevice device, BluetoothPeripheral bluetoothPeripheral)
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

    /**
     * Always returns null; scanning yields no parsed records.
     */
    @Override
    public Record parseRecord(final byte[] characteristicValue)
    {
        return null;
    }
}
