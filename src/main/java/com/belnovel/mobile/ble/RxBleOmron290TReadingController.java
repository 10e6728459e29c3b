/*
 * Turns each raw packet into a Record with the BLEStandard.WeightService.Measurement parser,
 * leaving connection handling to the Omron reading base class.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

public class RxBleOmron290TReadingController extends RxBleOmronReadingController {

    public RxBleOmron290TReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    @Override
    public Record parseRecord(byte[] data) {
        return BLEStandard.WeightService.Measurement.parse(data).toRecord(bluetoothPeripheral);
    }
}
