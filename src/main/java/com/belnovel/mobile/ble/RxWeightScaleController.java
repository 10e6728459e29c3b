/*
 * Reads one weight using the standard weight measurement format. Each packet is decoded by the
 * standard parser and turned into a record for this peripheral. Only the first record from the
 * inherited pipeline is kept.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

public class RxWeightScaleController extends RxBleReadingController {

    public RxWeightScaleController(RxBleDevice rxDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxDevice, bluetoothPeripheral);
    }

    @Override
    public Record parseRecord(byte[] data) {
        return BLEStandard.WeightService.Measurement.parse(data).toRecord(bluetoothPeripheral);
    }

    @Override
    public Observable<Record> prepareRxDevice(RxBleDevice rxDevice) {

        // take(1) completes the stream after the first record; subclasses such as the Pyle scale
        // controller inherit this.
        return super.prepareRxDevice(rxDevice)
                .take(1);

    }
}
