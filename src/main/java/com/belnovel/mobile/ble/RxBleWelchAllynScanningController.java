/*
 * Pairs a Welch Allyn device in scan mode and produces no records. After connecting and
 * discovering services, it registers pairing and measurement indications and waits for the first
 * pairing packet tagged 0xA0. It stores the rest of that packet as the password in the
 * peripheral's session data, keyed by the device MAC address. It then writes the account ID,
 * answers the random-number challenge with a verification code, and writes the time followed by a
 * disconnect command before calling triggerDisconnect. Every write waits for the previous one's
 * response, and the whole chain after connecting must finish within the peripheral's reading
 * timeout.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The Controller for operating on Welch Allyn scanning devices.
 * <p>
 * Pairs with the device, writes the time and then disconnects; no records are emitted.
 */
public class RxBleWelchAllynScanningController extends RxBleWelchAllynController {


    public RxBleWelchAllynScanningController(final RxBleDevice rxBleDevice, final BluetoothPeripheral bluetoothPeripheral) {
        super(rxBleDevice, bluetoothPeripheral);
    }

    /**
     * take(1) keeps only the first verification write response and unsubscribes from the
     * indications and challenge chain, so one code is written even if later random numbers would
     * produce more.
     */
    final Observable<byte[]> doPairing(final RxBleDevice rxBleDevice,
                                       final RxBleConnection rxBleConnection) {
        return setupIndications(rxBleDevice, rxBleConnection)
                .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final Observable<byte[]> indications) throws Exception {
                        return getVerificationCode(rxBleDevice,
                                rxBleConnection,
                                indications)
                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                    @Override
                                    public Observable<byte[]> apply(final byte[] validationCode) throws Exception {
                                        return writeRxCharacteristic(rxBleDevice,
                                                rxBleConnection,
                                                "00008A81-0000-1000-8000-00805F9B34FB", validationCode);
                                    }
                                });
                    }
                })
                .take(1);
    }

    /**
     * The password is captured from the first stage. combineLatest emits only after both a random
     * number and the account ID write response have arrived, so the response acts purely as a
     * gate; later random numbers would emit again, which doPairing's take(1) prevents.
     */
    private Observable<byte[]> getVerificationCode(final RxBleDevice rxBleDevice,
                                                   final RxBleConnection rxBleConnection,
                                                   final Observable<byte[]> pairing) {
        return getPassword(pairing)
                .flatMap(new Function<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final byte[] password) throws Exception {
                        return Observable.combineLatest(getRandomNumber(pairing),
                                writeAccountID(rxBleDevice, rxBleConnection),
                                new BiFunction<byte[], byte[], byte[]>() {
                                    @Override
                                    public byte[] apply(final byte[] randomNumber,
                                                        final byte[] accountIDResponse) throws Exception {
                                        return createVerificationCode(password, randomNumber);
                                    }
                                });
                    }
                });
    }

    /**
     * Only pairing packets whose first byte is 0xA0 pass, and that byte is dropped; for example a
     * payload A0 11 22 33 yields 11 22 33. A zero-length payload makes payload[0] throw, which
     * fails the stream.
     */
    public Observable<byte[]> getPassword(final Observable<byte[]> pairing) {
        return pairing
                .filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(final byte[] payload) throws Exception {
                        return (byte) 0xA0 == payload[0];
                    }
                })
                .map(new Function<byte[], byte[]>() {
                    @Override
                    public byte[] apply(final byte[] payload) throws Exception {
                        // Return the payload minus the first byte
                        return Arrays.copyOfRange(payload, 1, payload.length);
                    }
                })
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(final byte[] bytes) throws Exception {

                        // Each password packet builds a fresh map holding only the password entry
                        // and passes it to the peripheral under bluetoothDevice's MAC address.
                        final ConcurrentHashMap<String, Object> sessionData = new ConcurrentHashMap<String, Object>();
                        sessionData.put("password", bytes);

                        getBluetoothPeripheral().setSessionData(bluetoothDevice.getMacAddress(),
                                sessionData);
                    }
                })
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(final byte[] bytes) throws Exception {
                        BelnovelLog.i("Got Password");
                    }
                });

    }

    @Override
    public ControllerMode operation() {
        return ControllerMode.SCAN;
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice rxBleDevice) {
        // Service discovery must finish before indications are set up; the map only swaps the
        // discovery result back to the connection for the next step.
        return connectRxGatt(rxBleDevice, false)
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection rxBleConnection) throws Exception {
                        return discoverRxServices(rxBleDevice, rxBleConnection)
                                .map(new Function<RxBleDeviceServices, RxBleConnection>() {
                                    @Override
                                    public RxBleConnection apply(final RxBleDeviceServices rxBleDeviceServices) throws Exception {
                                        return rxBleConnection;
                                    }
                                })
                                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                                    @Override
                                    public Observable<Record> apply(final RxBleConnection rxBleConnection) throws Exception {
                                        // Each step starts from the previous write's response, so
                                        // the verification code, the time and the disconnect
                                        // command are written strictly one after another.
                                        return doPairing(rxBleDevice, rxBleConnection)
                                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                                    @Override
                                                    public Observable<byte[]> apply(final byte[] identifier) throws Exception {
                                                        return writeTime(rxBleDevice, rxBleConnection);
                                                    }
                                                })
                                                .flatMap(new Function<byte[], Observable<byte[]>>() {
                                                    @Override
                                                    public Observable<byte[]> apply(final byte[] bytes) throws Exception {
                                                        return writeDisconnect(rxBleDevice, rxBleConnection)
                                                                .doOnComplete(new Action() {
                                                                    @Override
                                                                    public void run() throws Exception {
                                                                        // Runs only once the disconnect write stream
                                                                        // completes, including when takeUntil cuts it short.
                                                                        triggerDisconnect();
                                                                    }
                                                                });
                                                    }
                                                })
                                                .flatMap(new Function<byte[], Observable<Record>>() {
                                                    @Override
                                                    public Observable<Record> apply(final byte[] doDisconnect) throws Exception {
                                                        // Every value becomes empty, so the Record stream
                                                        // can only complete or fail.
                                                        return Observable.empty();
                                                    }
                                                });
                                    }
                                })
                                .timeout(bluetoothPeripheral.getReadingTimeoutInterval(),
                                        TimeUnit.SECONDS);
                    }
                });
    }

    public Observable<Observable<byte[]>> setupIndications(final RxBleDevice rxBleDevice,
                                                           final RxBleConnection rxBleConnection) {
        // The measurement indication is registered alongside pairing, but only the pairing stream
        // is passed on and its packets are never read.
        return Observable.zip(registerForPairing(rxBleDevice, rxBleConnection),
                registerForMeasurement(rxBleDevice, rxBleConnection),
                new BiFunction<Observable<byte[]>, Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(final Observable<byte[]> pairing,
                                                    final Observable<byte[]> readings) throws Exception {
                        return pairing; // Just return the pairing indication
                    }
                });
    }

    public Observable<byte[]> writeAccountID(final RxBleDevice rxBleDevice,
                                             final RxBleConnection rxBleConnection) {
        // Command byte 0x21 followed by the 4 byte account ID
        final byte[] value = {0x21, (byte) 0xBA, 0x43, (byte) 0xDC, 0x65};

        // The five-byte command goes to the same 8A81 characteristic as the verification code; its
        // response only unblocks getVerificationCode.
        return writeRxCharacteristic(rxBleDevice,
                rxBleConnection,
                "00008A81-0000-1000-8000-00805F9B34FB", value);
    }

    public Observable<byte[]> writeDisconnect(final RxBleDevice rxBleDevice,
                                              final RxBleConnection rxBleConnection) {
        // The single command byte is written to 8A81; takeUntil completes the write stream early
        // if disconnectSubject emits first, and the caller's doOnComplete still runs.
        final byte[] value = {0x22};
        return writeRxCharacteristic(rxBleDevice,
                rxBleConnection,
                "00008A81-0000-1000-8000-00805F9B34FB", value)
                .takeUntil(disconnectSubject);
    }

    @Override
    public Record parseRecord(final byte[] bytes) {
        return null;
    }
}
