/*
 * Converts each raw packet into a Record for this peripheral by parsing it as a
 * BLEStandard.BloodPressureService.Measurement, with the connection flow inherited from the Omron
 * reading base class.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

public class RxBleOmron9200TReadingController extends RxBleOmronReadingController {

    public RxBleOmron9200TReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    @Override
    public Record parseRecord(byte[] data) {
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        // parse fills the object passed to it, so the Measurement must be created first.
        BLEStandard.BloodPressureService.Measurement.parse(data, measurement);
        return measurement.toRecord(bluetoothPeripheral);
    }
}
