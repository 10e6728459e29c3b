/*
 * Builds a single reactive chain: bond, connect, discover services, wait, then disconnect. Each
 * stage starts only after the previous one emits, and the inner chain completes without emitting
 * any Record.
 */
package com.belnovel.mobile.ble;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * Scanning controller for Roche Accu-Check. It only bonds, connects and discovers services; no records are read.
 */

public class RocheRxAccuCheckScanningController extends RxBleScanningController {

    public RocheRxAccuCheckScanningController(RxBleDevice device, BluetoothPeripheral peripheral) {
        super(device, peripheral);
    }

    @Override
    public Observable<Record> prepareRxDevice(final RxBleDevice device){
        // Each device emitted by createRxBond is connected through flatMap, so the connection
        // attempt waits for bonding.
        return createRxBond(device).flatMap(new Function<RxBleDevice, Observable<RxBleConnection>>() {
            @Override
            public Observable<RxBleConnection> apply(RxBleDevice rxBleDevice) throws Exception {
                return connectRxGatt(rxBleDevice, false);
            }
        }).flatMap(new Function<RxBleConnection, Observable<Record>>() {
            @Override
            public Observable<Record> apply(RxBleConnection rxBleConnection) throws Exception {
                return discoverRxServices(device, rxBleConnection).flatMap(new Function<RxBleDeviceServices, Observable<Record>>() {
                    @Override
                    public Observable<Record> apply(RxBleDeviceServices rxBleDeviceServices) throws Exception {
                        // An empty stream emits nothing, and delay postpones its completion by
                        // three seconds, keeping the connection open that long after discovery.
                        return Observable.<Record>empty().delay(3, TimeUnit.SECONDS);
                    }
                }).doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs only on completion, so an error during discovery skips this
                        // disconnect.
                        triggerDisconnect();
                    }
                });
            }
        });
    }
}
