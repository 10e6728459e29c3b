/*
 * Parses a ChoiceMMed scale notification into a Weight record, and rejects zero or missing
 * readings.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

/**
 * Handles the parsing of data from ChoiceMmed Scales
 */
public class ChoiceMMedScaleReadingController extends RxChoiceMMedReadingController {

    public ChoiceMMedScaleReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    public Record parseRecord(byte[] data) {
        //Weight is read as format 18 at offset 5, in tenths
        BigDecimal weight = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        Weight measurement = null;
        // Returns null when the raw value is missing or zero, so callers get no record.
        if (weight != null && weight.compareTo(BigDecimal.ZERO) > 0) {
            measurement = new Weight(this.bluetoothPeripheral);
            // Moving the point one place turns tenths into units, for example raw 705 becomes
            // 70.5.
            measurement.setWeight(weight.movePointLeft(1));
        }
        return measurement;
    }
}
