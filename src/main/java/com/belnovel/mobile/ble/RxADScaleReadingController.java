/*
 * Reads one weight from a scale over a GATT connection. prepareRxDevice connects, discovers
 * services, writes the current time, then subscribes to indications on the peripheral's reading
 * characteristic. Each packet is checked by isValidBytes, decoded by parseRecord and checked by
 * isValidRecord. The first record that passes ends the stream and triggers a disconnect.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.math.BigDecimal;
import java.util.Date;

public class RxADScaleReadingController extends RxBaseADController {

    public RxADScaleReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    @Override
    public BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.READ;
    }

    @Override
    public Record parseRecord(byte[] data) {
        Weight weight = new Weight(bluetoothPeripheral);
        // The timestamp starts at offset 3 and the weight is a signed 16-bit value at offset 1,
        // which leaves byte 0 for the flags; the timestamp is parsed even when the weight turns
        // out unreadable.
        Date timestamp = BLEStandard.DateTime.parse(3, data);
        BigDecimal response = BLEStandard.Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SINT16, 1);
        if (response != null) {
            // The raw value is in tenths, so a raw 725 becomes 72.5.
            BigDecimal weightValue = response.movePointLeft(1);

            // Bit 0 of the flags byte marks a reading in pounds
            if ((data[0] & 1) == 1) {
                // A flagged value goes through Unit.Weight.Pounds.convert with Kilograms and is
                // rounded half-up to one decimal, so it keeps the same precision as an unflagged
                // reading.
                weightValue = Unit.Weight.Pounds.convert(weightValue, Unit.Weight.Kilograms).setScale(1, BigDecimal.ROUND_HALF_UP);
            }
            weight.setWeight(weightValue);
            weight.setTimestamp(timestamp);
            return weight;
        } else {
            BelnovelLog.d("Unable to parse weight");
            // Callers get null when the weight field is unreadable; prepareRxDevice skips it.
            return null;
        }
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice bleDevice) {

        // Each step starts only when the one before emits: discovery after connecting, the time
        // write after discovery, and the indication subscription after the write returns; if any
        // step emits nothing, no readings arrive.
        return connectRxGatt(bleDevice, false).flatMap(new Function<RxBleConnection, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(RxBleConnection connection) {
                return discoverRxServices(bleDevice, connection).flatMap(new Function<RxBleDeviceServices, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(RxBleDeviceServices services) {
                        return writeTime(bleDevice, connection);
                    }
                }).flatMap(new Function<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(byte[] bytes) {
                        return subscribeForReadings(bleDevice, connection);
                    }
                });
            }
        }).filter(new Predicate<byte[]>() {
            @Override
            public boolean test(byte[] bytes) {
                return isValidBytes(bytes);
            }
        }).flatMap(new Function<byte[], Observable<Record>>() {
            @Override
            public Observable<Record> apply(byte[] bytes) {
                // A packet that parses to no record is skipped, since a stream cannot carry null.
                Record record = parseRecord(bytes);
                return record == null ? Observable.<Record>empty() : Observable.just(record);
            }
        }).filter(new Predicate<Record>() {
            @Override
            public boolean test(Record record) {
                return isValidRecord(record);
            }
        })
                .take(1)
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        triggerDisconnect();
                    }
                })
                .takeUntil(disconnectSubject);
    }

}
