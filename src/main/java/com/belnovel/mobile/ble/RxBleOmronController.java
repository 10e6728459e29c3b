/*
 * Connects to a blood-pressure-style peripheral, subscribes to its time, battery and measurement
 * characteristics, and turns measurement bytes into Record objects until the link starts
 * disconnecting. prepareRxDevice drives the flow: the three register methods each emit an inner
 * byte stream once their subscription is set up, zip waits for all three, and only then is the
 * measurement stream merged with updateTime. updateTime checks the first time value and calls
 * writeTime when the device clock has drifted. Bytes are checked, parsed and filtered through
 * isValidBytes, parseRecord and isValidRecord, which come from the superclass or subclasses.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public abstract class RxBleOmronController extends RxBleController
{
    public RxBleOmronController(RxBleDevice device,
                                BluetoothPeripheral bluetoothPeripheral)
    {
        super(device, bluetoothPeripheral);
    }

    /**
     * Passes on only the DISCONNECTING state, so prepareRxDevice can end its record stream as soon
     * as a disconnect begins rather than after it completes.
     */
    public Observable<RxBleConnection.RxBleConnectionState> observeDisconnectStatus(final RxBleDevice device)
    {
        return device
                .observeConnectionStateChanges()
                .filter(new Predicate<RxBleConnection.RxBleConnectionState>() {
                    @Override
                    public boolean test(@NonNull RxBleConnection.RxBleConnectionState connectionState) throws Exception {
                        return connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTING;
                    }
                });
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device)
    {
        return connectRxGatt(device, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection connection) {
                        // zip emits a single triple only after all three setups have produced
                        // their inner streams; if any of them errors, or completes without
                        // emitting, no record stream is built. The battery stream takes part only
                        // as a setup step and its bytes are dropped in the combiner.
                        return Observable
                                .zip(registerTime(device, connection),
                                        registerBattery(device, connection),
                                        registerMeasurement(device, connection),
                                        new Function3<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                                            @Override
                                            public Observable<byte[]> apply(Observable<byte[]> timeObservable, Observable<byte[]> batteryObservable, Observable<byte[]> measurementObservable) {
                                                // Measurement bytes flow straight through while the
                                                // time check runs alongside, so a failed time write
                                                // errors the merged stream and ends the records with
                                                // it.
                                                return measurementObservable.mergeWith(updateTime(device, connection, timeObservable));

                                            }
                                        })
                                .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(Observable<byte[]> observable) {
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
                                        return isValidRecord(record);
                                    }
                                });
                    }
                }).takeUntil(observeDisconnectStatus(device));
    }

    public Observable<Observable<byte[]>> registerBattery(final RxBleDevice device, final RxBleConnection connection)
    {
        // Sets up notifications, not indications, on a fixed 16-bit characteristic;
        // prepareRxDevice uses the result only as a readiness signal.
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A19").getUuid())
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                        return setupRxNotification(device, connection, bluetoothGattCharacteristic);
                    }
                });
    }

    public Observable<Observable<byte[]>> registerMeasurement(final RxBleDevice device, final RxBleConnection connection)
    {
        // The measurement characteristic comes from the peripheral description as a 16-bit code
        // and is subscribed with indications rather than notifications.
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid())
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                        return setupRxIndication(device, connection, bluetoothGattCharacteristic);
                    }
                });
    }

    public Observable<Observable<byte[]>> registerTime(final RxBleDevice device, final RxBleConnection connection)
    {
        // writeTime writes to this same characteristic, so reading and correcting the clock go
        // through one characteristic.
        String charUuid = CompatBluetoothUuid.getUUIDfrom16BitCode("2A2B").toString();
        return setupRxNotification(device, connection, charUuid);
    }

    public Completable updateTime(final RxBleDevice device, final RxBleConnection connection, final Observable<byte[]> timeObservable)
    {
        // Only the first time value is checked; later notifications on the same stream are ignored
        // here.
        return timeObservable
                .take(1)
                .flatMapCompletable(new Function<byte[], CompletableSource>() {
                    @Override
                    public CompletableSource apply(byte[] bytes) throws Exception {
                        // Parsing starts at offset 0, and a null result counts as invalid and
                        // forces a write. Example: a device clock 15 minutes behind now falls
                        // outside the ten-minute window and triggers writeTime, while one 5
                        // minutes ahead completes without writing.
                        Date time = BLEStandard.DateTime.parseOrNull(0, bytes);
                        boolean invalidTime = time == null || DateTimeUtils.toInstant(time).isBefore(Instant.now().minus(10, ChronoUnit.MINUTES)) || DateTimeUtils.toInstant(time).isAfter(Instant.now().plus(10, ChronoUnit.MINUTES));
                        if (!invalidTime) { return Completable.complete(); }
                        return writeTime(device, connection);
                    }
                });
    }

    public Completable writeTime(final RxBleDevice device, final RxBleConnection connection)
    {
        // copyOf pads with zero bytes or truncates to exactly ten, so indexes 7 to 9 can always be
        // set.
        final byte[] currentTime = Arrays.copyOf(BLEStandard.CurrentTimeService.getCurrentTime(), 10);
        Calendar cal = Calendar.getInstance();
        // Calendar numbers Sunday as 1, so subtracting one gives Sunday 0, which is mapped to 7;
        // Monday (2) becomes 1, giving a Monday-first range of 1 to 7.
        int day = (cal.get(Calendar.DAY_OF_WEEK) - 1);
        currentTime[7] = (byte)(day == 0 ? 7 : day);
        // Fractions256: the milliseconds in 1/256 s, for example 999 ms gives 255.
        currentTime[8] = (byte)(cal.get(Calendar.MILLISECOND) * 256 / 1000);
        currentTime[9] = (byte)1; //ADJUST_REASON: MANUAL
        // The write result goes through onErrorResumeNext and then ignoreElement, so callers only
        // ever see completion or an error.
        return writeRxCharacteristic(device, connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode("2A2B").getUuid(), currentTime)
                .onErrorResumeNext(new Function<Throwable, SingleSource<? extends byte[]>>() {
                    @Override
                    public SingleSource<? extends byte[]> apply(@NonNull Throwable throwable) throws Exception {
                        // A GATT error with status 128 is logged and swallowed by emitting the
                        // bytes that were sent, so the completable still succeeds; every other
                        // error, including non-GATT ones, is passed on and ends the record stream.
                        if (throwable instanceof BleGattException) {
                            BleGattException gattException = (BleGattException)throwable;
                            if (gattException.getStatus() == 128) {
                                BelnovelLog.w("Could not update time on the peripheral");
                                return Single.just(currentTime);
                            }
                        }
                        return Single.error(throwable);
                    }
                })
                .ignoreElement();
    }
}
