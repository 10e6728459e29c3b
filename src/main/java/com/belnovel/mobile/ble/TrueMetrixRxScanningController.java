/*
 * Sets a meter's clock over its time characteristic and produces no readings. prepareRxDevice
 * bonds, connects and then runs writeTime. writeTime enables notifications on the time
 * characteristic, writes a two-byte value and then writes the current local time. The first
 * notification, paired with the write result, ends that step. The record stream then completes
 * empty, and its completion triggers a disconnect.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrueMetrixRxScanningController extends RxBleScanningController {

    /**
     * One characteristic carries both the notifications and the two writes below.
     */
    private static final String TIME_CHARACTERISTIC = "448AF2D8-36A2-42A1-86B5-F51207C36760";

    public TrueMetrixRxScanningController(RxBleDevice rxDevice, BluetoothPeripheral bp) {
        super(rxDevice, bp);
    }

    private Observable<byte[]> configureAndWriteTime(final RxBleDevice rxDevice, final RxBleConnection connection) {
        // The second write starts only after the first write emits, so the device always receives
        // the two values in this order.
        return writeRxCharacteristic(rxDevice, connection, TIME_CHARACTERISTIC, new byte[]{0xb, 0x1})
                .flatMap(new Function<byte[], Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(byte[] ignored) {
                        return writeRxCharacteristic(rxDevice, connection, TIME_CHARACTERISTIC, configureTimeInCharacteristic());
                    }
                });
    }

    /**
     * Builds a 7-byte payload from the local clock: a leading 0x7, then the last two digits of the
     * year, the month, day, 24-hour hour, minute and second, one byte each.
     */
    private byte[] configureTimeInCharacteristic() {
        Calendar calendar = new GregorianCalendar();
        byte yearMod = (byte) (calendar.get(Calendar.YEAR) % 100);

        byte[] newValue = new byte[7];
        newValue[0] = 0x7;
        newValue[1] = yearMod;
        // Calendar months start at 0, so January is stored as 1.
        newValue[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
        newValue[3] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        newValue[4] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        newValue[5] = (byte) (calendar.get(Calendar.MINUTE));
        newValue[6] = (byte) (calendar.get(Calendar.SECOND));
        return newValue;
    }

    private Observable<byte[]> writeTime(final RxBleDevice rxDevice, final RxBleConnection connection) {
        // Notifications are set up first, and zip subscribes to them before the writes start, so a
        // reply sent right after the second write is not missed.
        return setupRxNotification(rxDevice, connection, TIME_CHARACTERISTIC)
                .flatMap(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(Observable<byte[]> observable) {
                        return Observable.zip(observable, configureAndWriteTime(rxDevice, connection),
                                new BiFunction<byte[], byte[], byte[]>() {
                                    @Override
                                    public byte[] apply(byte[] notificationBytes, byte[] doesntMatter) {
                                        // zip waits for both a notification and the second write's
                                        // result and keeps only the notification bytes; take(1)
                                        // ends the step after the first pair.
                                        return notificationBytes;
                                    }
                                });
                    }
                })
                .take(1);
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice rxDevice) {
        return createRxBond(rxDevice)
                .flatMap(new Function<RxBleDevice, Observable<RxBleConnection>>() {
                    @Override
                    public Observable<RxBleConnection> apply(RxBleDevice rxDevice) {
                        return connectRxGatt(rxDevice, false);
                    }
                })
                .flatMap(new Function<RxBleConnection, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(final RxBleConnection connection) {
                        return writeTime(rxDevice, connection)
                                .flatMap(new Function<byte[], Observable<Record>>() {
                                    @Override
                                    public Observable<Record> apply(byte[] ignored) {

                                        // Turns the time-write result into no records, so the
                                        // outer stream only completes.
                                        return Observable.empty();
                                    }
                                })
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() {
                                        // Disconnects once the time has been written and a
                                        // notification received.
                                        triggerDisconnect();
                                    }
                                });
                    }
                });
    }
}
