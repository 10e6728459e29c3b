/*
 * Takes one blood pressure reading over notifications. prepareRxDevice connects and enables
 * notifications on the peripheral's characteristic through the compat helper, then flattens the
 * notification stream. Each packet goes through isValidBytes, parseRecord and isValidRecord. The
 * first record that survives ends the stream, and the whole wait is bounded by the peripheral's
 * reading timeout.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

public class RxPyleBPReadingController extends RxBleReadingController {

    public RxPyleBPReadingController(RxBleDevice rxDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxDevice, bluetoothPeripheral);
    }

    @Override
    public Boolean isValidBytes(byte[] bytes) {
        // Ten bytes cover every field parseRecord reads; the last of them is the 16-bit value that
        // starts at index 7.
        return bytes != null && bytes.length >= 10;
    }

    @Override
    public Record parseRecord(byte[] data) {

        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        // Systolic, diastolic and pulse are unsigned 16-bit values at offsets 1, 3 and 7; bytes 5
        // and 6 are not read.
        biometrics.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 1, true));
        biometrics.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 3, true));
        biometrics.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 7, true));
        return biometrics;
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice rxDevice) {

        // The timeout is not capped here. take(1) ends the stream at the first valid record. If
        // none arrives within the peripheral's reading interval in seconds, timeout fails the
        // stream with a timeout error.
        return connectRxGatt(rxDevice, false)
                .flatMap(new Function<RxBleConnection, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(RxBleConnection connection) {
                        return setupRxNotificationCompat(rxDevice, connection, bluetoothPeripheral.getCharacteristic());
                    }
                })
                .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> observable) {
                        // The outer stream emits once, when notifications are set up; returning
                        // the inner stream flattens it to individual packets.
                        return observable;
                    }
                })
                .filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(byte[] bytes) {
                        return isValidBytes(bytes);
                    }
                })
                .map(new Function<byte[], Record>() {
                    @Override
                    public Record apply(byte[] bytes) {
                        return parseRecord(bytes);
                    }
                })
                .filter(new Predicate<Record>() {
                    @Override
                    public boolean test(Record record) {
                        // Records rejected by the inherited check are skipped and the wait for a
                        // valid one continues.
                        return isValidRecord(record);
                    }
                })
                .take(1)
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS);
    }
}
