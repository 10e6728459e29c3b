/*
 * Runs a verified reading session with a Welch Allyn device over an RxAndroidBle connection. It
 * waits until the subclass's indications and the pairing notifications are both registered, then
 * writes a verification code built from the stored session password and the device's random
 * number. After that it passes measurement packets through while the clock is written. Packets go
 * through isValidBytes, then parseRecord, then isValidRecord before they reach the caller.
 * Subclasses supply setupIndications and parseRecord, and the whole stream is bounded by
 * disconnectSubject and by the peripheral's reading timeout.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.concurrent.TimeUnit;

/**
 * Subclasses must make setupIndications emit one inner observable of measurement packets, because
 * handleConnection zips that emission with the pairing registration and later flattens it.
 */
public abstract class RxBleWelchAllynReadingController extends RxBleWelchAllynController {

    public RxBleWelchAllynReadingController(RxBleDevice rxBleDevice, BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    /**
     * The session lookup runs as soon as this method is called, not on subscription, since
     * Observable.just receives an already computed array; the log line fires once per subscriber.
     */
    public Observable<byte[]> getPasswordFromSession(RxBleDevice rxBleDevice) {
        return Observable.just(BaseWelchAllynController.getPasswordFromSessionData(bluetoothPeripheral, rxBleDevice))
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(final byte[] bytes) throws Exception {
                        BelnovelLog.i("Password from session");
                    }
                });
    }

    public Observable<Record> handleConnection(final RxBleDevice rxBleDevice,
                                               final RxBleConnection rxBleConnection) {
        // Zip waits for both registrations to emit their inner streams, so no verification code is
        // written before indications and pairing notifications are both active.
        return Observable.zip(setupIndications(rxBleDevice, rxBleConnection),
                registerForPairing(rxBleDevice, rxBleConnection),
                new BiFunction<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final Observable<byte[]> accepted,
                                                    final Observable<byte[]> pairing) throws Exception {
                        // The 500 ms delay after the verification write holds back the switch to
                        // reading packets. A disconnect during verification is rethrown as
                        // WelchAllynVerificationFailedException, which separates a rejected code
                        // from other failures.
                        return sendVerification(rxBleDevice,
                                rxBleConnection,
                                pairing)
                                .delay(500, TimeUnit.MILLISECONDS)
                                .onErrorResumeNext(new Function<Throwable, Observable<? extends byte[]>>() {
                                    @Override
                                    public Observable<? extends byte[]> apply(final Throwable throwable) throws Exception {
                                        if (throwable instanceof BleDisconnectedException) {
                                            return Observable.error(new WelchAllynVerificationFailedException());
                                        } else {
                                            return Observable.error(throwable);
                                        }
                                    }
                                })
                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(final byte[] bytes) throws Exception {
                                        return accepted // Pass the indications through while also writing the time
                                                .mergeWith(writeTime(rxBleDevice, rxBleConnection).ignoreElements());
                                    }
                                });
                    }
                })
                .onErrorResumeNext(new Function<Throwable, Observable<? extends Observable<byte[]>>>() {
                    @Override
                    public Observable<? extends Observable<byte[]>> apply(final Throwable throwable) throws Exception {
                        // Only errors from the zipped registration sources reach this handler,
                        // because the verification stream is still an unsubscribed inner
                        // observable; a disconnect at that stage ends the session with no records
                        // instead of an error.
                        if (throwable instanceof BleDisconnectedException) {
                            return Observable.empty();
                        } else {
                            return Observable.error(throwable);
                        }
                    }
                })
                .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final Observable<byte[]> subject) throws Exception {
                        // After each packet a 2 second timer starts; if it finishes before the
                        // next packet arrives, triggerDisconnect runs and the stream switches to
                        // empty and completes normally. For example, packets at 0 s and 1.5 s with
                        // nothing after trigger the disconnect at 3.5 s; no per-packet limit
                        // applies before the first packet.
                        return subject
                                .timeout(new Function<byte[], Observable<Long>>() {
                                             @Override
                                             public Observable<Long> apply(final byte[] bytes) throws Exception {
                                                 return Observable.timer(2, TimeUnit.SECONDS)
                                                         .doOnComplete(new Action() {
                                                             @Override
                                                             public void run() throws Exception {
                                                                 // No packet for more than 2 seconds: disconnect
                                                                 BelnovelLog.i("Did not receive readings for more than 2 seconds");
                                                                 triggerDisconnect();
                                                             }
                                                         });
                                             }
                                         },
                                        Observable.<byte[]>empty());
                    }
                })
                .takeUntil(disconnectSubject)
                .filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(final byte[] bytes) throws Exception {
                        return isValidBytes(bytes);
                    }
                })
                .map(new Function<byte[], Record>() {
                    @Override
                    public Record apply(final byte[] bytes) throws Exception {
                        return parseRecord(bytes);
                    }
                })
                .filter(new Predicate<Record>() {
                    @Override
                    public boolean test(final Record record) throws Exception {
                        return isValidRecord(record);
                    }
                })
                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(),
                        TimeUnit.SECONDS);
    }

    @Override
    public ControllerMode operation() {
        return ControllerMode.READ;
    }

    /**
     * The accepted argument is the pairing notification stream from handleConnection. Zip pairs
     * the single stored password with the first random number taken from it, so at most one code
     * is built and written to the 8A81 characteristic; the result is whatever the write emits.
     */
    public Observable<byte[]> sendVerification(final RxBleDevice rxBleDevice,
                                               final RxBleConnection rxBleConnection,
                                               final Observable<byte[]> accepted) {
        return Observable.zip(getPasswordFromSession(rxBleDevice),
                getRandomNumber(accepted),
                new BiFunction<byte[], byte[], byte[]>() {
                    @Override
                    public byte[] apply(final byte[] passwordArray, final byte[] randomNumberArray) throws Exception {
                        return createVerificationCode(passwordArray, randomNumberArray);
                    }
                })
                .flatMap(new Function<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final byte[] passwordValidation) throws Exception {

                        return writeRxCharacteristic(rxBleDevice,
                                rxBleConnection,
                                "00008A81-0000-1000-8000-00805F9B34FB", passwordValidation);
                    }
                });

    }

    /**
     * Must emit the inner observable of measurement packets once the needed indications are
     * registered.
     */
    public abstract Observable<Observable<byte[]>> setupIndications(RxBleDevice rxBleDevice,
                                                                    RxBleConnection rxBleConnection);
}
