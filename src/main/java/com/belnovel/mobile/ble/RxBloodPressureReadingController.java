/*
 * Reads blood pressure measurements from a standard GATT characteristic whose 16-bit UUID comes
 * from the peripheral. After connecting and discovering services, it finds that characteristic and
 * lets doRxCharacteristicAction deliver its packets. It keeps packets of at least five bytes that
 * parse into a valid measurement and turns each into a record. The stream fails if records stop
 * arriving within the peripheral's timeout, ends when disconnectSubject emits, and treats a
 * disconnect with one specific state as normal completion.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

/**
 * The Controller for operating on Blood Pressure Monitoring devices.
 */
public class RxBloodPressureReadingController extends RxBleReadingController {

    public RxBloodPressureReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    @Override
    public Boolean isValidBytes(byte[] bytes) {
        // A null packet or one shorter than five bytes is dropped before parsing; a 4-byte packet,
        // for example, never reaches parseMeasurement.
        return (null != bytes) && (bytes.length >= 5);
    }

    public BLEStandard.BloodPressureService.Measurement parseMeasurement(final byte[] bloodPressureByteArray) {
        // A fresh Measurement is filled per packet; validity is checked afterwards with isValid
        // instead of here.
        final BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(bloodPressureByteArray, measurement);
        return measurement;
    }

    @Override
    public io.reactivex.Observable<Record> prepareRxDevice(final RxBleDevice rxBleDevice) {
        return connectRxGatt(rxBleDevice, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection rxBleConnection) throws Exception {
                        return discoverRxServices(rxBleDevice, rxBleConnection)
                                .flatMap(new Function<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {
                                    @Override
                                    public Observable<BluetoothGattCharacteristic> apply(final RxBleDeviceServices rxBleDeviceServices) throws Exception {
                                        // The characteristic lookup needs discovery to have
                                        // completed; its UUID is built from the peripheral's
                                        // 16-bit code through CompatBluetoothUuid.
                                        return findRxCharacteristic(rxBleConnection,
                                                CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid());
                                    }
                                })
                                .flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(final BluetoothGattCharacteristic bluetoothGattCharacteristic) throws Exception {
                                        return doRxCharacteristicAction(rxBleDevice,
                                                rxBleConnection,
                                                bluetoothGattCharacteristic);
                                    }
                                })
                                .filter(new Predicate<byte[]>() {
                                    @Override
                                    public boolean test(final byte[] bytes) throws Exception {
                                        return isValidBytes(bytes);
                                    }
                                })
                                .map(new Function<byte[], BLEStandard.BloodPressureService.Measurement>() {
                                    @Override
                                    public BLEStandard.BloodPressureService.Measurement apply(final byte[] bytes) throws Exception {
                                        return parseMeasurement(bytes);
                                    }
                                })
                                .filter(new Predicate<BLEStandard.BloodPressureService.Measurement>() {
                                    @Override
                                    public boolean test(final BLEStandard.BloodPressureService.Measurement measurement) throws Exception {
                                        return measurement.isValid();
                                    }
                                })
                                .map(new Function<BLEStandard.BloodPressureService.Measurement, Record>() {
                                    @Override
                                    public Record apply(final BLEStandard.BloodPressureService.Measurement measurement) throws Exception {
                                        // Records come from the parsed measurement itself, so this
                                        // controller's parseRecord is not used in this chain.
                                        return measurement.toRecord(bluetoothPeripheral);
                                    }
                                })
                                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS)
                                .takeUntil(disconnectSubject);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends Record>>() {
                    @Override
                    public ObservableSource<? extends Record> apply(Throwable throwable) throws Exception {
                        // A disconnect with state 19 completes the stream instead of failing it
                        if (throwable instanceof BleDisconnectedException
                                && ((BleDisconnectedException) throwable).state == 19) {
                            return Observable.empty();
                        }

                        // Timeouts and disconnects in any other state pass through as errors.
                        return Observable.error(throwable);
                    }
                });
    }

    @Override
    public Record parseRecord(byte[] bytes) {
        return null;
    }
}
