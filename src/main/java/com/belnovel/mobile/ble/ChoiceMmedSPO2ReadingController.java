package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Handles the parsing of data from ChoiceMmed spo2 measuring devices
 */
public class ChoiceMmedSPO2ReadingController extends RxChoiceMMedReadingController {

    @Override
    public Boolean isValidRecord(Record record) {
        // Casts without checking, so the record must be a Biometrics.
        Biometrics biometrics = (Biometrics) record;
        BigDecimal restingHeartrate = biometrics.getRestingHeartrate();
        BigDecimal spo2 = biometrics.getSpo2();
        // Both values must be present and strictly positive; a zero from the device counts as no
        // reading.
        return restingHeartrate != null &&
                restingHeartrate.compareTo(BigDecimal.ZERO) == 1 &&
                spo2 != null &&
                spo2.compareTo(BigDecimal.ZERO) == 1;
    }

    public ChoiceMmedSPO2ReadingController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    public Record parseRecord(byte[] data) {
        BelnovelLog.d("Creating record: " + Arrays.toString(data));

        //spo2 is a byte and is at the 4th spot of the byte array
        BigDecimal spo2 = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        //heartRate is a byte and is at the 5th spot of the byte array
        BigDecimal heartRate = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT8, 4);
        // Values are stored unchecked, even if null or zero; isValidRecord does the filtering.
        Biometrics metrics = new Biometrics(bluetoothPeripheral);
        metrics.setSpo2(spo2);
        metrics.setRestingHeartrate(heartRate);

        return metrics;
    }
}
