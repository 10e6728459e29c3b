/*
 * Base for readers that must pass a pairing write and a reply check on each connection while they
 * listen for readings. prepareRxDevice connects and sets up four notifications. It runs doPair on
 * the first one and reads measurements from the fourth, then filters the bytes with isValidBytes,
 * parses them and filters the records with isValidRecord. doPair writes PAIRING_VALUE and checks
 * the reply against CRYPTO_CHECK; a mismatch ends the whole stream with
 * ChoiceMMedCryptoFailedException. A timeout fails the stream when records stop arriving within
 * the reading interval, and only the first valid record is returned.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function4;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public abstract class RxChoiceMMedReadingController
        extends RxBleReadingController {

    /**
     * Both arrays are public, static and mutable, so every instance and subclass shares them, and
     * checkCrypto compares against whatever CRYPTO_CHECK holds when it runs.
     */
    public static byte[] PAIRING_VALUE = new byte[]{};

    public static byte[] CRYPTO_CHECK = ByteUtil.hexStringToByteArray("");

    /**
     * Returns the reply unchanged only on a byte-for-byte match with CRYPTO_CHECK. Otherwise it
     * throws an exception carrying the reply, which map turns into a stream error.
     */
    private byte[] checkCrypto(byte[] cryptoResponse) throws ChoiceMMedCryptoFailedException {

        if (Arrays.equals(CRYPTO_CHECK, cryptoResponse)) {
            return cryptoResponse;
        }

        throw new ChoiceMMedCryptoFailedException("Unexpected Crypto value", cryptoResponse);

    }

    public RxChoiceMMedReadingController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(bluetoothDevice, bluetoothPeripheral);
    }

    private Observable<byte[]> doPair(final RxBleDevice device, final RxBleConnection connection, Observable<byte[]> observable) {

        // zip pairs the nth crypto notification with the nth write result and keeps the
        // notification. Each notification is checked only once a matching write has emitted, and
        // the zipped stream ends when either source completes.
        return Observable.zip(
                observable,
                writeRxCharacteristic(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("").toString(), PAIRING_VALUE),
                new BiFunction<byte[], byte[], byte[]>() {
                    @Override
                    public byte[] apply(byte[] bytes, byte[] bytes2) {
                        return bytes;
                    }
                }).map(new Function<byte[], byte[]>() {
            @Override
            public byte[] apply(byte[] bytes) {
                return checkCrypto(bytes);
            }
        });
    }


    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device) {

        // take(1) on the flattened records keeps the first valid one and then unsubscribes from
        // the connection.
        return connectRxGatt(device, false).flatMap(new Function<RxBleConnection, Observable<Record>>() {

            @Override
            public Observable<Record> apply(RxBleConnection connection) {

                // zip emits only after all four notification setups have emitted, so the pairing
                // write waits until every subscription is in place.
                return Observable.zip(
                        setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("").toString()),
                        setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("").toString()),
                        setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("").toString()),
                        setupRxNotification(device, connection, CompatBluetoothUuid.getUUIDfrom16BitCode("").toString()),
                        new Function4<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                            @SuppressWarnings("RedundantCast")
                            @Override
                            public Observable<byte[]> apply(Observable<byte[]> crypto, Observable<byte[]> notification2, Observable<byte[]> notification3, Observable<byte[]> notification4) {
                                // Readings come only from the fourth notification. The pairing
                                // stream's items are dropped, but its errors, such as a failed
                                // crypto check, end the reading.
                                return notification4.mergeWith(doPair(device, connection, crypto).ignoreElements());
                            }
                        }
                )
                        .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> apply(Observable<byte[]> observable) {
                                // Flattens the single inner stream into its byte arrays. The
                                // timeout further down fails with an error when the first record,
                                // or the gap between records, exceeds the reading interval.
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
                        })
                        .timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS);
            }
        }).take(1);
    }
}
