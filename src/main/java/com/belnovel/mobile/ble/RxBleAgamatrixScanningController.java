/*
 * Scan-mode variant of the reading controller. It bonds with the device, connects, runs the same
 * authorization and clock write, then disconnects without fetching any records.
 */
package com.belnovel.mobile.ble;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

public final class RxBleAgamatrixScanningController extends RxBleAgamatrixReadingController
{
    public RxBleAgamatrixScanningController(final Context context, final RxBleDevice rxDevice, final BluetoothPeripheral bluetoothPeripheral)
    {
        super(context, rxDevice, bluetoothPeripheral);
    }

    public RxBleAgamatrixScanningController(final Context context, final RxBleDevice rxDevice, final BluetoothPeripheral bluetoothPeripheral, final String licenseFilename)
    {
        super(context, rxDevice, bluetoothPeripheral, licenseFilename);
    }

    /**
     * Completes when the bond receiver's observable completes; its items are discarded.
     */
    public Completable createRxBond(final RxBleDevice device)
    {
        return RxBondReceiver.asObservable(device).ignoreElements();
    }

    @Override
    public BluetoothController.ControllerMode operation()
    {
        return BluetoothController.ControllerMode.SCAN;
    }

    /**
     * The bond must finish before the GATT connect starts. The disconnect in doFinally covers
     * success, error and disposal. The trailing empty Observable makes subscribers see completion
     * with zero Records.
     */
    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice rxDevice)
    {
        return createRxBond(rxDevice).
                andThen(connectRxGatt(rxDevice, false)).
                flatMapCompletable(new Function<RxBleConnection, CompletableSource>()
                {
                    @Override
                    public CompletableSource apply(final RxBleConnection gattConnection) throws Exception
                    {
                        return handleAuthorization(rxDevice, gattConnection).
                                andThen(writeCustomTime(rxDevice, gattConnection)).
                                doFinally(new Action()
                                {
                                    @Override
                                    public void run() throws Exception
                                    {
                                        triggerDisconnect();
                                    }
                                });
                    }
                }).andThen(Observable.<Record>empty());
    }
}
