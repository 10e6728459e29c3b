/*
 * Shared GATT steps for the AD controllers. subscribeForReadings looks up the peripheral's reading
 * characteristic and flattens the indication setup into one stream of packets. writeTime writes
 * the current time to the characteristic found by a 16-bit code.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public abstract class RxBaseADController extends RxBleController {

    public RxBaseADController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    public Observable<byte[]> subscribeForReadings(final RxBleDevice bleDevice, final RxBleConnection connection) {
        // setupRxIndication emits an Observable of packets; the second flatMap subscribes to it so
        // callers receive the packets themselves.
        return findRxCharacteristic(connection, CompatBluetoothUuid.getUUIDfromString(bluetoothPeripheral.getCharacteristicUUID())).flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
            @Override
            public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
                return setupRxIndication(bleDevice, connection, characteristic);
            }
        }).flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(Observable<byte[]> notificationObservable) {
                return notificationObservable;
            }
        });
    }

    public Observable<byte[]> writeTime(final RxBleDevice bleDevice, final RxBleConnection connection) {
        return findRxCharacteristic(connection, CompatBluetoothUuid.getUUIDfrom16BitCode("2A08")).flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(BluetoothGattCharacteristic characteristic) {
                // getCurrentTime runs only once the characteristic has been found, so the written
                // time is from that moment, not from when writeTime was called.
                return RxBaseADController.this.writeRxCharacteristic(bleDevice, connection, characteristic, BLEStandard.CurrentTimeService.getCurrentTime());
            }
        });
    }
}
