/*
 * Runs a fixed exchange with a scale and produces no records. prepareRxDevice connects, waits for
 * the bond receiver to emit the device, discovers services and writes the current time. It then
 * writes a check command to a custom characteristic, reads that characteristic and writes a delete
 * command to it, and each step starts only when the previous one emits. After the first response
 * to the delete write, the record stream completes empty.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.UUID;

public class RxADScanningController extends RxBaseADController {

    /**
     * Written by checkReadingBuffer before the characteristic is read; the bytes are sent exactly
     * as they stand.
     */
    public static final byte[] CHECK_BUFFER_COMMAND = new byte[]{0x02, 0x00, (byte) 0xD6};

    /**
     * Written by clearBuffer as the last step of prepareRxDevice, after the read.
     */
    public static final byte[] DELETE_BUFFER_COMMAND = new byte[]{0x03, 0x01, (byte) 0xA6, 0x00};

    public RxADScanningController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    /**
     * Looks up the characteristic by the same fixed UUID that readCustomService and clearBuffer
     * use, then emits the write result; if the lookup emits nothing, no write happens.
     */
    public Observable<byte[]> checkReadingBuffer(final RxBleDevice bleDevice, final RxBleConnection connection) {
        return this.findRxCharacteristic(connection, UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4")).flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                return writeRxCharacteristic(bleDevice, connection, bluetoothGattCharacteristic, CHECK_BUFFER_COMMAND);
            }
        });
    }

    public Observable<byte[]> clearBuffer(final RxBleDevice bleDevice, final RxBleConnection connection) {
        return this.findRxCharacteristic(connection, UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4")).flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                return writeRxCharacteristic(bleDevice, connection, bluetoothGattCharacteristic, DELETE_BUFFER_COMMAND);
            }
        });
    }

    @Override
    public BluetoothController.ControllerMode operation() {
        return BluetoothController.ControllerMode.SCAN;
    }

    @Override
    public Record parseRecord(byte[] data) {
        // Readings are not decoded here, and the record stream of prepareRxDevice never calls this
        // method.
        return null;
    }

    public Observable<byte[]> readCustomService(final RxBleDevice bleDevice, final RxBleConnection connection) {
        return this.findRxCharacteristic(connection, UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4")).flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                return readRxCharacteristic(bleDevice, connection, bluetoothGattCharacteristic);
            }
        });
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice bleDevice) {
        return connectRxGatt(bleDevice, false).flatMap(new Function<RxBleConnection, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> apply(final RxBleConnection connection) {
                // The chain continues for each device the bond receiver emits and uses that
                // device, not bleDevice, for the remaining steps; until it emits, nothing more is
                // sent.
                return RxBondReceiver.asObservable(bleDevice).doOnNext(new Consumer<RxBleDevice>() {
                    @Override
                    public void accept(RxBleDevice rxBleDevice) {
                        BelnovelLog.d("On bonded: " + rxBleDevice.getMacAddress());
                    }
                }).flatMap(new Function<RxBleDevice, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final RxBleDevice bondedDevice) {

                        return discoverRxServices(bondedDevice, connection).flatMap(new Function<RxBleDeviceServices, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> apply(RxBleDeviceServices services) {
                                return writeTime(bondedDevice, connection);
                            }
                        }).flatMap(new Function<byte[], Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> apply(byte[] bytes) {
                                // The time-write response is ignored and only gates the next step,
                                // which keeps the order check, read, delete.
                                return checkReadingBuffer(bondedDevice, connection);
                            }
                        })
                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(byte[] bytes) {
                                        return readCustomService(bondedDevice, connection);
                                    }
                                })
                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(byte[] bytes) {
                                        return clearBuffer(bondedDevice, connection);
                                    }
                                });
                    }
                });
            }
        }).take(1).flatMap(new Function<byte[], Observable<Record>>() {
            @Override
            public Observable<Record> apply(byte[] bytes) {
                return Observable.empty();
            }
        }).takeUntil(disconnectSubject);
    }
}
