/*
 * Reads weight measurements from a scale that RxBuererScalePairingController has paired. After
 * connecting, it writes the current time and subscribes to measurement indications. At the same
 * time it sends the consent command using the user index and code saved in the session data during
 * pairing. Records are collected until one arrives stamped within the last ten seconds, or until
 * no record comes within the connection timeout. The link is then disconnected and the collected
 * records are emitted one by one.
 */
package com.belnovel.mobile.ble;

import android.util.Pair;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public final class RxBuererScaleReadingController
        extends RxBleReadingController {

    public RxBuererScaleReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    /**
     * Reads the pairedUserIndex and consentCodes entries written by the pairing controller. It
     * returns them only when both the index and its code are positive; otherwise it throws Missing
     * Previous paired consent. For example, session {pairedUserIndex=3, consentCodes={3=1234}}
     * gives (3, 1234).
     */
    private Pair<Integer, Integer> getLastUserConsent() {
        Map<String, Object> sessionData = bluetoothPeripheral.getSessionData(bluetoothDevice.getMacAddress());

        if (sessionData != null) {
            int pairedUserIndex = (int) sessionData.get("pairedUserIndex");

            Map<Integer, Integer> consentCodes = (Map<Integer, Integer>) sessionData.get("consentCodes");
            int consentCode = consentCodes.get(pairedUserIndex).intValue();

            if (pairedUserIndex > 0 && consentCode > 0) {
                return new Pair<>(pairedUserIndex, consentCode);
            }
        }

        throw new RuntimeException("Missing Previous paired consent");
    }

    /**
     * Emits one inner stream once the indication on the peripheral's characteristic is set up.
     * Each inner item is a raw indication passed through parseRecord.
     */
    private Observable<Observable<Record>> setupMeasurements(final RxBleConnection rxBleConnection) {

        return setupRxIndication(bluetoothDevice, rxBleConnection, bluetoothPeripheral.getCharacteristicUUID())
                .map(new Function<Observable<byte[]>, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(@NonNull Observable<byte[]> observable) throws Exception {

                        return observable.map(new Function<byte[], Record>() {
                            @Override
                            public Record apply(@NonNull byte[] bytes) throws Exception {

                                return parseRecord(bytes);
                            }
                        });
                    }
                });

    }

    /**
     * Sends the same command as in the pairing controller: opcode 0x02, the user index and the
     * code, written little-endian. It resolves only when the first indication matches the expected
     * bytes.
     */
    private Single<Pair<Integer, Integer>> validateUserCode(final RxBleConnection rxBleConnection, final int userIndex, final int consentCode) {

        return setupRxIndication(bluetoothDevice, rxBleConnection, "")
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(@NonNull Observable<byte[]> observable) throws Exception {

                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        buffer.put((byte) 0x02);
                        buffer.put((byte) userIndex);
                        buffer.putShort((short) consentCode);

                        return observable.mergeWith(
                                writeRxCharacteristic(bluetoothDevice, rxBleConnection, CompatBluetoothUuid.getUUIDfrom16BitCode(""), buffer.array()).ignoreElement()
                        );
                    }
                })
                .flatMapSingle(new Function<byte[], SingleSource<Pair<Integer, Integer>>>() {
                    @Override
                    public Single<Pair<Integer, Integer>> apply(@NonNull byte[] bytes) throws Exception {

                        if (Arrays.equals(bytes, new byte[]{})) {
                            return Single.just(new Pair<>(userIndex, consentCode));
                        }

                        return Single.error(new RuntimeException("Invalid Consent Code"));
                    }

                })
                .firstOrError();
    }

    /**
     * Decoding is delegated to the standard weight-service parser. BMI and height are set to null,
     * so any values decoded for them are not passed on.
     */
    @Override
    public Record parseRecord(byte[] record) {

        BLEStandard.WeightService.Measurement measurement = BLEStandard.WeightService.Measurement.parse(record);
        Weight parsedRecord = measurement.toRecord(bluetoothPeripheral);
        parsedRecord.setBmi(null);
        parsedRecord.setHeight(null);
        return parsedRecord;
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device) {

        // Only the first connection's list is used, through the take(1) further down.
        return connectRxGatt(device, false).flatMapSingle(
                new Function<RxBleConnection, Single<List<Record>>>() {

                    @Override
                    public Single<List<Record>> apply(@NonNull final RxBleConnection rxBleConnection) throws Exception {

                        // The time write must complete before measurement indications are set up.
                        // The consent command runs alongside, so its failure ends the reading;
                        // that includes the exception getLastUserConsent throws when no pairing is
                        // stored. A timeout with no next record switches to an empty stream rather
                        // than failing, so toList still emits what was gathered, possibly nothing.
                        return writeBluetoothSIGTime(bluetoothDevice, rxBleConnection).ignoreElements().andThen(
                        setupMeasurements(rxBleConnection)).flatMap(new Function<Observable<Record>, ObservableSource<Record>>() {
                            @Override
                            public ObservableSource<Record> apply(@NonNull Observable<Record> recordObservable) throws Exception {

                                return recordObservable.mergeWith(
                                        validateUserCode(rxBleConnection, getLastUserConsent().first, getLastUserConsent().second).ignoreElement()
                                );
                            }
                        })
                                .takeUntil(new Predicate<Record>() {
                                    @Override
                                    public boolean test(@NonNull Record record) throws Exception {
                                        // takeUntil emits the matching record and then completes.
                                        // A record stamped later than ten seconds ago therefore
                                        // ends collection, and older stored records that came
                                        // before it are kept. With readings from yesterday
                                        // followed by one from 3 seconds ago, all are collected
                                        // and the recent one is last.
                                        Instant instant = DateTimeUtils.toInstant(record.getTimestamp());
                                        return instant.isAfter(Instant.now().minus(10, ChronoUnit.SECONDS));
                                    }
                                })
                                .timeout(bluetoothPeripheral.getConnectionTimeoutInterval(), TimeUnit.SECONDS, Observable.<Record>empty())
                                .toList();
                    }
                })
                .take(1)
                .doOnNext(new Consumer<List<Record>>() {
                    @Override
                    public void accept(List<Record> records) throws Exception {

                        // The disconnect is triggered before the list is flattened back into
                        // single emissions.
                        triggerDisconnect();
                    }
                }).flatMap(new Function<List<Record>, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(@NonNull List<Record> records) throws Exception {
                        return Observable.fromIterable(records);
                    }
                });
    }
}
