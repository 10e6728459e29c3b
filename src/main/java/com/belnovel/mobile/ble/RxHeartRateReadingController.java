/*
 * Collects a stream of heart rate notifications from one connection and condenses it into a single
 * Biometrics record. prepareRxDevice connects, discovers services, finds the characteristic named
 * by the peripheral's 16-bit code and passes it to doRxCharacteristicAction to get the raw byte
 * stream. Packets that pass isValidBytes are parsed and zero readings are dropped. Everything
 * gathered until the time limit or a disconnect is sorted into one list. The lowest, highest and
 * median values then fill the record, and the end of the stream triggers a disconnect.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RxHeartRateReadingController extends RxBleReadingController {

    public RxHeartRateReadingController(RxBleDevice rxDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxDevice, bluetoothPeripheral);
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice rxDevice) {

        //NOTE: Use the given timeout, up to a max of 1 minute.
        final int timeout = Math.min(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), 60);

        return connectRxGatt(rxDevice, false)
                .flatMap(new Function<RxBleConnection, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final RxBleConnection connection) {
                        return discoverRxServices(rxDevice, connection)
                                .flatMap(new Function<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {
                                    @Override
                                    public Observable<BluetoothGattCharacteristic> apply(RxBleDeviceServices rxBleDeviceServices) throws Exception {

                                        // Expands the peripheral's 16-bit characteristic code into
                                        // a full UUID before searching the connection for it.
                                        UUID charUuid = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid();
                                        return findRxCharacteristic(connection, charUuid);
                                    }
                                })
                                .flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(BluetoothGattCharacteristic characteristic) {
                                        return doRxCharacteristicAction(rxDevice, connection, characteristic);
                                    }
                                });
                    }
                })
                .filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(byte[] bytes) {
                        // Only packets accepted by isValidBytes reach the parser; rejected packets
                        // are skipped without ending the collection.
                        return isValidBytes(bytes);
                    }
                })
                .take(timeout, TimeUnit.SECONDS)
                .takeUntil(disconnectSubject)
                .map(new Function<byte[], BigDecimal>() {
                    @Override
                    public BigDecimal apply(byte[] bytes) {
                        // Decodes one Heart Rate Measurement packet into a single value. The next
                        // filter drops zero and negative results so they cannot become the
                        // minimum.
                        return BLEStandard.HeartRateService.Measurement.parse(bytes);
                    }
                })
                .filter(new Predicate<BigDecimal>() {
                    @Override
                    public boolean test(BigDecimal decimal) {
                        return decimal.compareTo(BigDecimal.ZERO) > 0;
                    }
                })
                // Compiles a list of heart rates, sorts them ascending.
                .toSortedList()
                .filter(new Predicate<List<BigDecimal>>() {
                    @Override
                    public boolean test(List<BigDecimal> decimalList) {
                        // An empty list means no positive reading arrived in time. Dropping it
                        // makes the stream complete without a record instead of failing on get(0).
                        return !decimalList.isEmpty();
                    }
                })
                .map(new Function<List<BigDecimal>, Record>() {
                    @Override
                    public Record apply(List<BigDecimal> decimalList) {
                        // Index size/2 picks the upper middle for even counts. For [60, 62, 70,
                        // 75] it is index 2, which gives a median of 70, a maximum of 75 and a
                        // minimum of 60.
                        BigDecimal medianHeartRate = decimalList.get(decimalList.size() / 2);
                        BigDecimal maxHeartRate = decimalList.get(decimalList.size() - 1);
                        BigDecimal restingHeartRate = decimalList.get(0);
                        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
                        biometrics.setRestingHeartrate(restingHeartRate);
                        biometrics.setMaxHeartRate(maxHeartRate);
                        // The lowest reading serves as both the resting and the minimum heart
                        // rate.
                        biometrics.setMinHeartRate(restingHeartRate);
                        biometrics.setMedianHeartRate(medianHeartRate);
                        return biometrics;
                    }
                })
                .toObservable()
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        // Runs on completion whether or not a record was emitted, so the
                        // connection is released after an empty collection too.
                        triggerDisconnect();
                    }
                });

    }

    @Override
    public Record parseRecord(byte[] data) {
        // Returns no record; this controller builds its Biometrics from the whole sorted list in
        // prepareRxDevice rather than per packet.
        return null;
    }
}
