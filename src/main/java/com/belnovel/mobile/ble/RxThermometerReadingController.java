/*
 * Reads one body temperature from a thermometer, using indications set up through the compat
 * helper. Each packet is parsed as a float at offset 1 and rounded to one decimal place. The
 * inherited pipeline is cut off after its first record.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RxThermometerReadingController extends RxBleReadingController {


    public RxThermometerReadingController(RxBleDevice rxDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxDevice, bluetoothPeripheral);
    }

    @Override
    public Boolean isValidBytes(byte[] bytes) {
        // Six bytes cover byte 0 plus the 4-byte float read from indexes 1 to 4.
        return super.isValidBytes(bytes) && bytes.length >= 6;
    }

    @Override
    public Record parseRecord(byte[] data) {

        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        // Rounding to two places and then to one turns 37.249 into 37.25 and then 37.3, where a
        // single rounding would give 37.2.
        BigDecimal temperature = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
        // Set scale twice, this makes the rounding work out properly.
        temperature = temperature.setScale(2, RoundingMode.HALF_UP).setScale(1, RoundingMode.HALF_UP);
        biometrics.setTemperature(temperature);
        return biometrics;
    }

    @Override
    public Observable<Observable<byte[]>> setupRxIndication(RxBleDevice rxDevice, RxBleConnection connection, BluetoothGattCharacteristic characteristic) {
        // Routes indication setup through the compat variant for this device.
        return super.setupRxIndicationCompat(rxDevice, connection, characteristic);
    }

    @Override
    public Observable<Record> prepareRxDevice(RxBleDevice rxDevice) {

        return super.prepareRxDevice(rxDevice)
                .take(1);
    }
}
