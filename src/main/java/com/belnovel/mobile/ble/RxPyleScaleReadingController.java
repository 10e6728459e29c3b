/*
 * Reads weight from a scale that uses the inherited weight-scale flow but its own packet layout,
 * which is marked by a fixed first byte.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

public class RxPyleScaleReadingController extends RxWeightScaleController {

    public RxPyleScaleReadingController(RxBleDevice rxDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxDevice, bluetoothPeripheral);
    }

    @Override
    public Boolean isValidBytes(byte[] data) {
        // Adds a header check on top of the inherited one: byte 0, read unsigned, must equal 0xCF.
        return super.isValidBytes(data) && (data[0] & 0xff) == 0xCF;
    }

    @Override
    public Record parseRecord(byte[] data) {

        Weight weight = new Weight(bluetoothPeripheral);

        // Reads the raw value, then shifts the decimal point one place to get kg.
        BigDecimal weightAsFloat = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 4, true);
        // The raw value counts tenths, so 725 becomes 72.5.
        BigDecimal weightAsInt = weightAsFloat.movePointLeft(1);
        // Fixes the result at exactly one decimal place, so the stored weight always carries one
        // digit after the point.
        weight.setWeight(weightAsInt.setScale(1, BigDecimal.ROUND_HALF_UP));

        return weight;
    }
}
