/*
 * Reads weight records from a Welch Allyn scale by running the shared verified reading session
 * from its parent. prepareRxDevice runs that session on a first connection and, once it completes,
 * opens a second connection after a pause and runs the same session again. Any failure of the
 * second attempt is dropped. setupIndications registers both measurement and battery indications
 * but forwards only the measurement stream, and parseRecord turns one packet into a Weight.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * The Controller for operating on Welch Allyn scale devices.
 */
public class RxBleWelchAllynScaleReadingController extends RxBleWelchAllynReadingController {


    public RxBleWelchAllynScaleReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    /**
     * The connect starts 2 s after subscription, but the 5 s first-item timer starts at
     * subscription, so the connection must be up within about 3 s of the connect attempt. Once it
     * emits, the per-item timeout is never, so the open connection is not cut off.
     */
    public Observable<Record> handleSecondConnection(final RxBleDevice rxBleDevice) {
        return connectRxGatt(rxBleDevice, false)
                .delaySubscription(2, TimeUnit.SECONDS)
                .timeout(Observable.timer(5, TimeUnit.SECONDS),
                        new Function<RxBleConnection, Observable<Long>>() {
                            @Override
                            public Observable<Long> apply(final RxBleConnection connection) throws Exception {
                                return Observable.never();
                            }
                        })
                .flatMap(new Function<RxBleConnection, Observable<? extends Record>>() {
                    @Override
                    public Observable<? extends Record> apply(final RxBleConnection rxBleConnection) throws Exception {
                        return handleConnection(rxBleDevice, rxBleConnection);
                    }
                });
    }

    /**
     * Reads the weight and the time offset from 2010 directly from the byte array.
     *
     * @param bytes The byte array to parse.
     * @return The weight record.
     */
    @Override
    public Record parseRecord(byte[] bytes) {
        // The float weight starts at byte 1 and the 32-bit unsigned time offset at byte 5, so a
        // packet needs at least 9 bytes; byte 0 is not read here.
        final BigDecimal weight = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_FLOAT, 1, false);

        final BigDecimal timeOffset = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT32, 5, false);

        final Weight record = new Weight(bluetoothPeripheral);
        record.setWeight(weight);
        record.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(timeOffset));

        return record;
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice rxBleDevice) {
        // concatWith subscribes to the second connection only after the first session completes
        // normally. If the first session fails, the error ends the stream and no second connection
        // is made; errors from the second connection end the stream quietly.
        return connectRxGatt(rxBleDevice, false)
                .flatMap(new Function<RxBleConnection, Observable<? extends Record>>() {
                    @Override
                    public Observable<? extends Record> apply(final RxBleConnection rxBleConnection) throws Exception {
                        return handleConnection(rxBleDevice, rxBleConnection);
                    }
                })
                .concatWith(handleSecondConnection(rxBleDevice)
                        .onErrorResumeNext(Observable.<Record>empty()));
    }

    /**
     * Registers the 8A22 indication; setupIndications needs it registered but never reads its
     * packets.
     */
    public Observable<Observable<byte[]>> registerForBattery(RxBleDevice rxBleDevice,
                                                             RxBleConnection rxBleConnection) {
        return setupRxIndication(rxBleDevice, rxBleConnection, "00008A22-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public Observable<Observable<byte[]>> setupIndications(final RxBleDevice rxBleDevice,
                                                           final RxBleConnection rxBleConnection) {
        // Zip emits only when both registrations have emitted, and keeps the measurement stream
        // while discarding the battery one. A disconnect during registration completes the stream
        // empty, and disconnectSubject ends it early.
        return Observable.zip(registerForMeasurement(rxBleDevice, rxBleConnection),
                registerForBattery(rxBleDevice, rxBleConnection),
                new BiFunction<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final Observable<byte[]> readings,
                                                    final Observable<byte[]> battery) throws Exception {
                        return readings;
                    }
                })
                .takeUntil(disconnectSubject)
                .onErrorResumeNext(new Function<Throwable, Observable<? extends Observable<byte[]>>>() {
                    @Override
                    public Observable<? extends Observable<byte[]>> apply(final Throwable throwable) throws Exception {
                        if (throwable instanceof BleDisconnectedException) {
                            return Observable.empty();
                        } else {
                            return Observable.error(throwable);
                        }
                    }
                });
    }


}
