/*
 * Shared Welch Allyn helpers for setting up indications on the measurement and pairing
 * characteristics, writing the clock, and building a five-byte verification code. getRandomNumber
 * pulls tagged frames out of a byte stream, createVerificationCode XORs two byte arrays into the
 * code, and registerForPairing sets up its stream with a quicker indication mode. The constructor
 * sets the inherited service-discovery delay to 200 ms.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.common.BelnovelLog;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.Arrays;
import java.util.UUID;

public abstract class RxBleWelchAllynController extends RxBleController {

    public RxBleWelchAllynController(RxBleDevice device, BluetoothPeripheral peripheralInformation) {
        super(device, peripheralInformation);
        // Sets the inherited delay field for every instance of these controllers.
        delayBeforeCallingDiscoverSevicesInMs = 200;
    }

    public byte[] createVerificationCode(byte[] o, byte[] n)
    {
        // Both arrays need at least four bytes and only the first four are used. Example:
        // o[0]=0x0F and n[0]=0xF0 give 0xFF right after the leading 0x20.
        return new byte[] {0x20, (byte)(o[0] ^ n[0]),
                (byte)(o[1] ^ n[1]),
                (byte)(o[2] ^ n[2]),
                (byte)(o[3] ^ n[3])};
    }


    public Observable<byte[]> getRandomNumber(Observable<byte[]> observable)
    {
        return observable.filter(new Predicate<byte[]>() {
            @Override
            public boolean test(byte[] bytes) {
                // Keeps only frames whose first byte is -95 (0xA1 unsigned), which the map below
                // then strips, so [-95, 1, 2, 3, 4] becomes [1, 2, 3, 4]; each frame needs at
                // least one byte for this check.
                return -95 == bytes[0];
            }
        }).map(new Function<byte[], byte[]>() {
            @Override
            public byte[] apply(byte[] bytes) {
                return Arrays.copyOfRange(bytes, 1, bytes.length);
            }
        }).doOnNext(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) {
                BelnovelLog.i("Got random number");
                BelnovelLog.d(bytes);
            }
        });
    }

    public Observable<Observable<byte[]>> registerForMeasurement(final RxBleDevice remoteDevice, RxBleConnection connection)
    {
        String charId = bluetoothPeripheral.getCharacteristic().toString();
        return setupRxIndication(remoteDevice, connection, charId);
    }

    public Observable<Observable<byte[]>> registerForPairing(final RxBleDevice remoteDevice, final RxBleConnection connection)
    {
        String charId = "00008A82-0000-1000-8000-00805F9B34FB";
        // Uses the quick-setup variant, unlike registerForMeasurement, so the pairing stream is
        // handed out without waiting for the full setup.
        return setupRxIndicationRaceCondition(remoteDevice, connection, charId);
    }


    public Observable<Observable<byte[]>> setupRxIndicationRaceCondition(final RxBleDevice device, final RxBleConnection connection, String characteristicId)
    {
        return findRxCharacteristic(connection, UUID.fromString(characteristicId))
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic characteristic) {
                        return setupRxIndicationRaceCondition(device, connection, characteristic);
                    }
                });
    }

    public Observable<byte[]> writeTime(RxBleDevice device, RxBleConnection connection)
    {
        // Writes the value from getTimeOffset to a fixed characteristic and returns the write's
        // result stream unchanged.
        return writeRxCharacteristic(device, connection, "00008A81-0000-1000-8000-00805F9B34FB", BaseWelchAllynController.getTimeOffset());
    }

    public Observable<Observable<byte[]>> setupRxIndicationRaceCondition(final RxBleDevice device, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // QUICK_SETUP in RxAndroidBle emits the value stream without waiting for the descriptor
        // write, so early indications are not missed; each stream is then wrapped by
        // getNotificationFromObservable.
        return connection
                .setupIndication(characteristic, NotificationSetupMode.QUICK_SETUP)
                .map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> observable) {
                        return getNotificationFromObservable(device, connection, characteristic, observable);
                    }
                });
    }
}
