/*
 * Pairs a scale that keeps per-user consent codes. It bonds, connects and writes the current time.
 * It then sends a new-user request carrying a random consent code and takes the user index from
 * the reply. Next it confirms that index with the same code, stores the pair in the peripheral's
 * session data and disconnects. prepareRxDevice chains these steps so each waits for the one
 * before, and the two command methods subscribe to indications before writing so the scale's reply
 * is caught. The returned stream emits no Record; it only completes or fails. The stored index and
 * code are what RxBuererScaleReadingController reads back later.
 */
package com.belnovel.mobile.ble;

import android.util.Pair;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RxBuererScalePairingController
        extends RxBleScanningController {

    public RxBuererScalePairingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    /**
     * Keeps other session entries but replaces consentCodes with a map that holds only this pair,
     * so codes for earlier users are dropped. For example, pair (3, 1234) leaves consentCodes =
     * {3=1234} and pairedUserIndex = 3. setSessionData writes the map back, since a freshly
     * created map is not otherwise attached to the peripheral.
     */
    @SuppressWarnings("ConstantConditions")
    private void saveConsentCode(Pair<Integer, Integer> pair) {

        BelnovelLog.i("Saving Consent Code");
        ConcurrentHashMap<String, Object> sessionData = bluetoothPeripheral.getSessionData(bluetoothDevice.getMacAddress());

        if (sessionData == null) {
            sessionData = new ConcurrentHashMap<>();
        }

        Map<Integer, Integer> consentCodes = new HashMap<>();
        consentCodes.put(pair.first, pair.second);
        sessionData.put("consentCodes", consentCodes);
        sessionData.put("pairedUserIndex", pair.first);

        bluetoothPeripheral.setSessionData(bluetoothDevice.getMacAddress(), sessionData);
    }

    /**
     * Sends the consent command for an existing user and resolves with the same pair when the
     * reply matches. firstOrError judges only the first indication, and it fails the Single if
     * indications end before any reply arrives.
     */
    private Single<Pair<Integer, Integer>> validateUserCode(final RxBleConnection rxBleConnection, final int userIndex, final int consentCode) {

        return setupRxIndication(bluetoothDevice, rxBleConnection, "")
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(@NonNull Observable<byte[]> observable) throws Exception {

                        // Four bytes, little-endian: opcode 0x02, the user index as one byte, then
                        // the code as 16 bits. User 3 with code 1234 (0x04D2) gives 02 03 D2 04.
                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        buffer.put((byte) 0x02);
                        buffer.put((byte) userIndex);
                        buffer.putShort((short) consentCode);

                        // mergeWith subscribes to the indication stream before the write runs. The
                        // write's result is dropped, but its errors still end the chain.
                        return observable.mergeWith(
                                writeRxCharacteristic(bluetoothDevice, rxBleConnection, CompatBluetoothUuid.getUUIDfrom16BitCode(""), buffer.array()).ignoreElement()
                        );
                    }
                })
                .flatMapSingle(new Function<byte[], SingleSource<Pair<Integer, Integer>>>() {
                    @Override
                    public Single<Pair<Integer, Integer>> apply(@NonNull byte[] bytes) throws Exception {

                        // The first indication is compared byte for byte with a fixed expected
                        // array. Any other content fails with Invalid Consent Code.
                        if (Arrays.equals(bytes, new byte[]{})) {
                            return Single.just(new Pair<>(userIndex, consentCode));
                        }

                        return Single.error(new RuntimeException("Invalid Consent Code"));
                    }

                })
                .firstOrError();
    }

    /**
     * Draws a consent code, sends it as a new-user request and resolves with the user index
     * reported in the first reply, paired with that code.
     */
    private Single<Pair<Integer, Integer>> writeNewUser(final RxBleConnection rxBleConnection) {
        return getConsent()
                .flatMap(new Function<Integer, SingleSource<Pair<Integer, Integer>>>() {

                    @Override
                    public SingleSource<Pair<Integer, Integer>> apply(@NonNull final Integer consent) throws Exception {

                        return setupRxIndication(bluetoothDevice, rxBleConnection, "").flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                            @Override
                            public ObservableSource<byte[]> apply(@NonNull Observable<byte[]> observable) throws Exception {
                                // Three bytes, little-endian: opcode 0x01, then the code. Code
                                // 1234 becomes 01 D2 04. Codes from getConsent are at most 9999,
                                // so they fit in a short.
                                ByteBuffer buffer = ByteBuffer.allocate(3);
                                buffer.order(ByteOrder.LITTLE_ENDIAN);
                                buffer.put((byte) 0x01);
                                buffer.putShort(consent.shortValue());

                                return observable.mergeWith(writeRxCharacteristic(bluetoothDevice, rxBleConnection, "", buffer.array()).ignoreElements());
                            }

                        })
                                .flatMapSingle(new Function<byte[], SingleSource<Pair<Integer, Integer>>>() {
                                    @Override
                                    public SingleSource<Pair<Integer, Integer>> apply(@NonNull byte[] bytes) throws Exception {
                                        // The third reply byte must be 0x01; anything else fails
                                        // pairing.
                                        if (bytes[2] != 0x01) {
                                            return Single.error(new BelnovelBluetoothError(BluetoothError.PairingFailure));
                                        }

                                        // Read as a signed byte, so a raw value above 127 comes
                                        // out negative.
                                        int userIndex = bytes[3];
                                        return Single.just(new Pair<>(userIndex, consent));

                                    }
                                }).firstOrError();
                    }
                });
    }

    /**
     * nextInt(9999) yields 0 to 9998, so the code falls in 1 to 9999 and is never zero. The
     * reading controller rejects codes that are not positive.
     */
    public Single<Integer> getConsent() {

        SecureRandom randomGenerator = new SecureRandom();
        int consentCode = randomGenerator.nextInt(9999) + 1;

        return Single.just(consentCode);
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device) {

        // The GATT connection opens only after createRxBond emits the device. The time write
        // follows, and only its first reply is awaited before the user commands start.
        return createRxBond(device)
                .flatMap(new Function<RxBleDevice, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(@NonNull RxBleDevice rxBleDevice) throws Exception {

                        // takeUntil(disconnectSubject) ends this connection's stream once that
                        // subject emits.
                        return connectRxGatt(device, false)
                                .flatMapSingle(new Function<RxBleConnection, Single<Pair<Integer, Integer>>>() {
                                    @Override
                                    public Single<Pair<Integer, Integer>> apply(@NonNull final RxBleConnection rxBleConnection) throws Exception {

                                        return writeBluetoothSIGTime(device, rxBleConnection)
                                                .firstOrError()
                                                .flatMap(new Function<byte[], SingleSource<Pair<Integer, Integer>>>() {
                                                    @Override
                                                    public SingleSource<Pair<Integer, Integer>> apply(@NonNull byte[] bytes) throws Exception {

                                                        return writeNewUser(rxBleConnection);
                                                    }
                                                })
                                                .flatMap(new Function<Pair<Integer, Integer>, SingleSource<Pair<Integer, Integer>>>() {
                                                    @Override
                                                    public SingleSource<Pair<Integer, Integer>> apply(@NonNull Pair<Integer, Integer> pair) throws Exception {

                                                        // The pair is saved before triggerDisconnect runs,
                                                        // so the session data is in place when the link is
                                                        // torn down. Both steps run only after validation
                                                        // succeeds.
                                                        return validateUserCode(rxBleConnection, pair.first, pair.second).doOnSuccess(new Consumer<Pair<Integer, Integer>>() {
                                                            @Override
                                                            public void accept(Pair<Integer, Integer> pair) throws Exception {

                                                                saveConsentCode(pair);
                                                            }
                                                        }).doOnSuccess(new Consumer<Pair<Integer, Integer>>() {
                                                            @Override
                                                            public void accept(Pair<Integer, Integer> pair) throws Exception {


                                                                triggerDisconnect();
                                                            }
                                                        });
                                                    }
                                                });


                                    }
                                })
                                .take(1)
                                .flatMap(new Function<Pair<Integer, Integer>, ObservableSource<Record>>() {
                                    @Override
                                    public ObservableSource<Record> apply(@NonNull Pair<Integer, Integer> pair) throws Exception {
                                        // take(1) above stops after the first paired result, and
                                        // this step turns it into an empty stream, so callers see
                                        // completion and no records.
                                        return Observable.empty();
                                    }
                                })
                                .takeUntil(disconnectSubject);
                    }
                });

    }
}
