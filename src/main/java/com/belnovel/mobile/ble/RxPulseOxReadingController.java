/*
 * Reads SpO2 and pulse from a pulse oximeter packet and keeps only the first record the inherited
 * pipeline produces. Packets must carry two flag bits before parsing, and the resulting Biometrics
 * is range-checked.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.math.BigDecimal;

public class RxPulseOxReadingController extends RxBleReadingController {

    public RxPulseOxReadingController(RxBleDevice rxDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxDevice, bluetoothPeripheral);
    }

    @Override
    public Boolean isValidBytes(byte[] data) {
        // Requires at least 10 bytes, since the parser reads index 9. Both bit 2 (value 4) and bit
        // 4 (value 0x10) of byte 1 must be set.
        return data.length >= 10 && (data[1] & 4) == 4 && (data[1] & 0x10) == 16;
    }

    @Override
    public Boolean isValidRecord(Record record) {
        if (record instanceof Biometrics) {
            Biometrics biometrics = (Biometrics) record;
            // SpO2 must be present and at most 100, and pulse at most 255; any other record type
            // is rejected.
            return biometrics.getSpo2() != null
                    && biometrics.getSpo2().intValue() <= 100
                    && biometrics.getRestingHeartrate().intValue() <= 255;
        }
        return false;
    }

    @Override
    public Record parseRecord(byte[] data) {
        // SpO2 is the unsigned byte at index 7 and pulse is the unsigned byte at index 9.
        BigDecimal spo2 = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT8, 7);
        BigDecimal restingHeartrate = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT8, 9);

        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        biometrics.setSpo2(spo2);
        biometrics.setRestingHeartrate(restingHeartrate);

        return biometrics;
    }

    @Override
    public Observable<Record> prepareRxDevice(RxBleDevice rxDevice) {

        return super.prepareRxDevice(rxDevice)
                .take(1);

    }
}
