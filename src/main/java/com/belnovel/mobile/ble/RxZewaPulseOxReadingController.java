/*
 * Samples a pulse oximeter for a fixed window and reports its final reading. Each packet that
 * starts with 0x81 is parsed into SpO2, pulse and a plethysmogram value. Records with SpO2 above
 * 100 or the 0xFF pulse placeholder are rejected. Only the last record seen in 15 seconds is
 * emitted.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class RxZewaPulseOxReadingController extends RxBleReadingController {
    public RxZewaPulseOxReadingController(RxBleDevice rxDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxDevice, bluetoothPeripheral);
    }

    @Override
    public Boolean isValidBytes(byte[] bytes) {
        return bytes != null && bytes.length > 0 && bytes[0] == (byte) 0x81;
    }

    @Override
    public Boolean isValidRecord(Record record) {
        // The inherited check must pass and the record must be Biometrics before the value checks
        // run.
        boolean validType = super.isValidRecord(record) && record instanceof Biometrics;
        if (validType) {
            Biometrics biometrics = (Biometrics) record;
            // A pulse of 255 marks no value, so such records are rejected, as is any SpO2 above
            // 100.
            return biometrics.getSpo2().intValue() <= 100 &&
                    !biometrics.getRestingHeartrate().equals(BigDecimal.valueOf(0xFF));
        }
        return false;
    }

    @Override
    public Record parseRecord(byte[] bytes) {
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);

        // Read unsigned, so 0xFF (no value) stays 255.
        int spo2 = bytes[2] & 0xFF;
        // Pulse is byte 1, SpO2 byte 2 and the plethysmogram byte 3. The plethysmogram goes into
        // the extras map rather than a typed field.
        int hr = bytes[1] & 0xFF;
        int pleth = bytes[3] & 0xFF;

        biometrics.setSpo2(BigDecimal.valueOf(spo2));
        biometrics.setRestingHeartrate(BigDecimal.valueOf(hr));
        biometrics.getExtras().put("Plethysmogram", pleth);
        return biometrics;
    }

    @Override
    public Observable<Record> prepareRxDevice(RxBleDevice rxDevice) {
        // take ends the stream after 15 seconds, and takeLast(1) then emits only the last record.
        // With records at 3, 8 and 12 seconds, only the 12-second one is delivered, at the
        // 15-second mark. With no records, the stream completes empty.
        return super.prepareRxDevice(rxDevice)
                .take(15, TimeUnit.SECONDS)
                .takeLast(1);
    }
}
