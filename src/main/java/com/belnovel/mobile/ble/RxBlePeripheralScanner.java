/*
 * Scans for known peripherals with the RxAndroidBle client and wraps matches as
 * PeripheralScanResult values. Every scan method starts from observeScanState, a stream of adapter
 * states that never ends, and uses switchMap so each state change cancels the running scan and
 * then starts a new one, waits or fails. Background scans use balanced settings and service-UUID
 * filters from createFilters. Foreground scans use low-latency settings, store each device's
 * last-seen time in the shared lastSeenTimes map and give up after the peripheral's timeout.
 * scanForDevice narrows a scan to a single MAC address.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import androidx.annotation.VisibleForTesting;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RxBlePeripheralScanner {

    public final RxBleClient client;

    /**
     * Shared with the caller and keyed by MAC address; scanInForeground stores the scan time in
     * milliseconds for every result it emits.
     */
    public Map<String, Long> lastSeenTimes;

    /**
     * Balanced mode for long-running scans; every matching advertisement is reported, not just the
     * first one from each device.
     */
    public ScanSettings backgroundScanSettings =
            new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build();

    /**
     * Low latency for short scans where a quick match matters; scanInForeground and scanForDevice
     * use it.
     */
    public ScanSettings foregroundScanSettings =
            new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build();

    /**
     * Produced from the client state by BleScanStateMapper; READY_TO_SCAN is the only state that
     * lets a scan start.
     */
    public enum ScanState {
        BLUETOOTH_NOT_AVAILABLE,
        LOCATION_PERMISSIONS_NEEDED,
        BLUETOOTH_OFF,
        LOCATION_OFF,
        READY_TO_SCAN
    }

    public RxBlePeripheralScanner(RxBleClient client, Map<String, Long> lastSeenTimes) {
        this.client = client;
        this.lastSeenTimes = lastSeenTimes;
    }

    @VisibleForTesting
    public List<ScanFilter> createFilters(Set<BluetoothPeripheral> peripherals) {
        List<ScanFilter> filters = new ArrayList<>();
        for (BluetoothPeripheral peripheral : peripherals) {
            try {
                if (peripheral.getBroadcastingService() == null) { continue; }
                UUID serviceUuid = peripheral.getBroadcastingService();
                ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid));
                PeripheralScanHelper.addManufacturerDataFilter(peripheral, scanFilterBuilder);
                filters.add(scanFilterBuilder.build());
            } catch (Exception e) {
                continue;
            }
        }

        return filters;
    }

    public Observable<PeripheralScanResult> createScanObservable(final ScanSettings scanSettings, final Collection<BluetoothPeripheral> peripherals) {
        // Copying into a HashSet drops equal peripherals, so duplicates yield a single filter;
        // results are still mapped against the original collection, not the set.
        List<ScanFilter> filters = createFilters(new HashSet<BluetoothPeripheral>(peripherals));
        return client.scanBleDevices(scanSettings, filters.toArray(new ScanFilter[filters.size()]))
                .flatMap(new Function<ScanResult, Observable<? extends PeripheralScanResult>>() {
                    @Override
                    public Observable<? extends PeripheralScanResult> apply(ScanResult scanResult) {
                        // flatMap lets the helper emit any number of peripheral results for each
                        // advertisement it receives.
                        return PeripheralScanHelper.mapToPeripheralResult(scanResult, peripherals);
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult result) {
                        BelnovelLog.i("Processed Scan result for peripheral");
                        BelnovelLog.d(result.toString());
                    }
                });
    }

    public Observable<ScanState> observeScanState() {
        // startWith gives subscribers the current state at once, merging with never keeps the
        // stream open even if the client's state stream completes, and distinctUntilChanged stops
        // a repeated state from restarting scans in the switchMap callers.
        return client.observeStateChanges()
                .mergeWith(Observable.<RxBleClient.State>never())
                .startWith(client.getState())
                .distinctUntilChanged()
                .map(new BleScanStateMapper());
    }

    public Observable<PeripheralScanResult> scanForDevice(final RxBleDevice rxDevice, final BluetoothPeripheral peripheral)
    {
        // Filters by MAC address only, so the scan reports just this device whatever services it
        // advertises.
        final ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(rxDevice.getMacAddress()).build();
        return observeScanState()
                .switchMap(new Function<ScanState, ObservableSource<? extends ScanResult>>() {
                    @Override
                    public ObservableSource<? extends ScanResult> apply(ScanState scanState) throws Exception {
                        // Any Bluetooth or location problem fails the stream; READY_TO_SCAN, the
                        // only remaining value, is the one case that reaches the default branch
                        // and starts scanning.
                        switch (scanState) {

                            case BLUETOOTH_NOT_AVAILABLE:
                            case BLUETOOTH_OFF:
                                return Observable.error(new BelnovelBluetoothError(BluetoothError.BluetoothTurnedOff));

                            case LOCATION_OFF:
                            case LOCATION_PERMISSIONS_NEEDED:
                                return Observable.error(new BelnovelBluetoothError(BluetoothError.InvalidPermissions));

                            default:
                                return client.scanBleDevices(foregroundScanSettings, filter);
                        }
                    }
                })
                .map(new Function<ScanResult, PeripheralScanResult>() {
                    @Override
                    public PeripheralScanResult apply(ScanResult scanResult) throws Exception {
                        // Converting nanoseconds to milliseconds truncates; for example 1,999,999
                        // ns becomes 1 ms.
                        return new PeripheralScanResult(peripheral, scanResult.getBleDevice(),
                                scanResult.getScanRecord(), scanResult.getCallbackType(),
                                TimeUnit.MILLISECONDS.convert(scanResult.getTimestampNanos(), TimeUnit.NANOSECONDS));
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult result) {
                        BelnovelLog.i("Processed Scan result for peripheral");
                        BelnovelLog.d(result.toString());
                    }
                });
    }

    public Observable<PeripheralScanResult> scanInBackground(final Collection<BluetoothPeripheral> peripherals) {
        return observeScanState()
                .switchMap(new Function<ScanState, ObservableSource<? extends PeripheralScanResult>>() {
                    @Override
                    public ObservableSource<? extends PeripheralScanResult> apply(ScanState scanState) throws Exception {
                        // Only a missing adapter is fatal; with Bluetooth off or location problems
                        // the stream returns never, so scanning pauses until observeScanState
                        // reports a new state and switchMap starts again.
                        switch (scanState) {
                            case READY_TO_SCAN:
                                return createScanObservable(backgroundScanSettings, peripherals);

                            case BLUETOOTH_NOT_AVAILABLE:
                                return Observable.error(new BluetoothStateException(scanState));

                            default:
                                return Observable.never();
                        }
                    }
                });
    }

    public Observable<PeripheralScanResult> scanInForeground(final BluetoothPeripheral peripheral) {
        return observeScanState()
                .switchMap(new Function<ScanState, ObservableSource<? extends PeripheralScanResult>>() {
                    @Override
                    public ObservableSource<? extends PeripheralScanResult> apply(ScanState scanState) throws Exception {
                        // Unlike the background scan, every state other than READY_TO_SCAN fails
                        // at once.
                        switch (scanState) {
                            case READY_TO_SCAN:
                                return createScanObservable(foregroundScanSettings, Collections.singleton(peripheral));

                            default:
                                return Observable.error(new BluetoothStateException(scanState));
                        }
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult peripheralScanResult) {
                        // Runs before the timeout operator, so every result that reaches the
                        // caller has already been stored.
                        lastSeenTimes.put(peripheralScanResult.getDevice().getMacAddress(), peripheralScanResult.getScanTime());
                    }
                })
                .timeout(peripheral.getConnectionTimeoutInterval().intValue(), TimeUnit.SECONDS);
    }
}
