/*
 * Converts each raw packet into a Record by parsing it as a
 * BLEStandard.BloodPressureService.Measurement, with scanning behaviour inherited from the Omron
 * scanning base class.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

public class RxBleOmronBpScanningController extends RxBleOmronScanningController {

    public RxBleOmronBpScanningController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    @Override
    public Record parseRecord(byte[] data) {
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        // parse fills the object passed to it, so a new Measurement is created for each packet.
        BLEStandard.BloodPressureService.Measurement.parse(data, measurement);
        return measurement.toRecord(bluetoothPeripheral);
    }
}
