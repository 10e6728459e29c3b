/*
 * Base controller that runs a device's Record pipeline on the io scheduler and collects the whole
 * stream into one list. That list goes to handleSuccess, or any error goes to handleThrowable. The
 * default pipeline connects, discovers services, finds the peripheral's configured characteristic,
 * runs the subclass's characteristic action, then turns the byte arrays into Records through
 * parseRecord. Subclasses must supply parseRecord and may replace prepareRxDevice entirely.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class RxBleController extends BluetoothController
{
    public RxBleController(final RxBleDevice rxDevice, final BluetoothPeripheral bluetoothPeripheral)
    {
        super(rxDevice, bluetoothPeripheral);
    }

    /**
     * Null and zero-length payloads are rejected before parsing.
     */
    public Boolean isValidBytes(final byte[] bytes)
    {
        return bytes != null && bytes.length > 0;
    }

    public Boolean isValidRecord(final Record record)
    {
        return record != null;
    }

    /**
     * The BLE access check runs first, so a missing feature throws before any connection is
     * attempted.
     */
    @Override
    public void performOperation() throws PackageAccessException
    {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE))
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);

        // toList delivers only after upstream completes; on error or timeout, records already
        // received are not passed to handleSuccess.
        final Disposable handle = prepareRxDevice(bluetoothDevice).subscribeOn(Schedulers.io()).toList().
                subscribe(new Consumer<List<Record>>()
                {
                    @Override
                    public void accept(final List<Record> records) throws Exception
                    {
                        handleSuccess(getBluetoothPeripheral(), Collections.unmodifiableList(records));
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        handleThrowable(throwable);
                    }
                });

        // Keeping the handle in clientSubscriptions lets it be disposed along with the
        // controller's other subscriptions.
        clientSubscriptions.add(handle);
    }

    /**
     * A null return is allowed; isValidRecord filters it out.
     */
    public abstract Record parseRecord(final byte[] bytes);

    /**
     * Service discovery has to finish before the characteristic lookup, which uses the
     * peripheral's configured characteristic on the same connection.
     */
    public Observable<Record> prepareRxDevice(final RxBleDevice rxDevice)
    {
        return connectRxGatt(rxDevice, false).flatMap(new Function<RxBleConnection, Observable<Record>>()
        {
            @Override
            public Observable<Record> apply(final RxBleConnection gattConnection)
            {
                return discoverRxServices(rxDevice, gattConnection).
                        flatMap(new Function<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>()
                        {
                            @Override
                            public Observable<BluetoothGattCharacteristic> apply(final RxBleDeviceServices services)
                            {
                                return findRxCharacteristic(gattConnection, bluetoothPeripheral.getCharacteristic());
                            }
                        }).flatMap(new Function<BluetoothGattCharacteristic, Observable<byte[]>>()
                        {
                            @Override
                            public Observable<byte[]> apply(final BluetoothGattCharacteristic characteristic)
                            {
                                return doRxCharacteristicAction(rxDevice, gattConnection, characteristic);
                            }
                        }).filter(new Predicate<byte[]>()
                        {
                            @Override
                            public boolean test(final byte[] bytes)
                            {
                                return isValidBytes(bytes);
                            }
                        }).map(new Function<byte[], Record>()
                        {
                            @Override
                            public Record apply(final byte[] bytes)
                            {
                                return parseRecord(bytes);
                            }
                        }).
                        filter(new Predicate<Record>()
                        {
                            @Override
                            public boolean test(final Record record)
                            {
                                return isValidRecord(record);
                            }
                        }).
                                timeout(bluetoothPeripheral.getReadingTimeoutInterval(), TimeUnit.SECONDS).
                                takeUntil(disconnectSubject);
            }
        });
    }
}
