/*
 * Routes scan results found during background scanning to subscribers. Results arrive through
 * onBackgroundScanResult, either as a list or as an intent parsed by the RxBleClient background
 * scanner, and are pushed into one relay. backgroundScanResults filters them and records each
 * device's last scan time in the map given to the constructor. scanInBackground chooses between
 * the background scanner and starting BluetoothScanningService, and cancelBackgroundScan stops
 * both.
 */
package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.jakewharton.rxrelay2.PublishRelay;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RxBackgroundPeripheralScanner {

    /**
     * A PublishRelay keeps nothing, so results pushed while nobody subscribes are dropped.
     */
    public final PublishRelay<PeripheralScanResult> scanResultPublishRelay = PublishRelay.create();
    public final RxBleClient rxBleClient;
    public final RxBlePeripheralScanner peripheralScanner;
    public final BackgroundPeripheralScanner backgroundPeripheralScanner;
    public final Context context;
    /**
     * Supplied by the caller and written for each result that passes the filter, keyed by MAC
     * address; a later scan of the same device overwrites its time.
     */
    public final Map<String, Long> lastScanTimes;

    /**
     * Defaults to true only below API 26, where scanInBackground starts the service whatever this
     * holds.
     */
    public boolean preferForegroundService = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

    public RxBackgroundPeripheralScanner(Context context, RxBleClient rxBleClient, RxBlePeripheralScanner peripheralScanner, BackgroundPeripheralScanner backgroundPeripheralScanner, Map<String, Long> lastScanTimes) {

        this.context = context;
        this.rxBleClient = rxBleClient;
        this.peripheralScanner = peripheralScanner;
        this.backgroundPeripheralScanner = backgroundPeripheralScanner;
        this.lastScanTimes = lastScanTimes;
    }

    private Observable<PeripheralScanResult> backgroundScanResults() {
        return scanResultPublishRelay
                .filter(new Predicate<PeripheralScanResult>() {
                    @Override
                    public boolean test(@NonNull PeripheralScanResult peripheralResult) throws Exception {
                        // Results from peripherals with any other ID pass unchanged.
                        if (peripheralResult.getPeripheral().getPeripheralID() == 39) {
                            // Only pass results advertising the paired user index
                            Map sessionData = peripheralResult.getPeripheral().getSessionData(peripheralResult.getDevice().getMacAddress());
                            if (sessionData != null) {
                                Integer index = (Integer) sessionData.get("pairedUserIndex");
                                if (index != null) {
                                    byte[] serviceData = peripheralResult.getScanRecord().getServiceData(CompatBluetoothUuid.getParcelUUIDfrom16BitCode("181D"));
                                    if (serviceData != null && serviceData.length > 0) {
                                        for (byte scannedIndex : serviceData) {
                                            // byteValue keeps only the low eight bits, so an index
                                            // of 257 matches a scanned byte of 1; if the session
                                            // data, the index or the service data is absent or
                                            // empty, the result is dropped.
                                            if (scannedIndex == index.byteValue()) {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                            return false;
                        } else {
                            return true;
                        }
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult peripheralScanResult) throws Exception {
                        lastScanTimes.put(peripheralScanResult.getDevice().getMacAddress(), peripheralScanResult.getScanTime());
                    }
                });
    }

    public void cancelBackgroundScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            backgroundPeripheralScanner.stopScan();
        }
        // stopService runs on every API level, so on API 26 and up both the background scanner and
        // the service are stopped.
        Intent intent = new Intent(context, BluetoothScanningService.class);
        context.stopService(intent);
    }

    public void onBackgroundScanResult(@NonNull final List<PeripheralScanResult> peripheralResultsDistinct) {
        // Results are pushed one at a time in list order, and each reaches subscribers before the
        // next is pushed.
        for (PeripheralScanResult peripheralResultsDistinctItem : peripheralResultsDistinct) {
            scanResultPublishRelay.accept(peripheralResultsDistinctItem);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public void onBackgroundScanResult(@NonNull final Intent intent) {
        onBackgroundScanResult(parseScanResults(intent));
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private List<PeripheralScanResult> parseScanResults(@NonNull final Intent intent) throws BleScanException {
        final List<PeripheralScanResult> scanResults = new ArrayList<>();
        // distinct works per ScanResult here, so the same MAC from two ScanResults in one intent
        // can appear twice; blockingForEach blocks the caller until each mapping completes, and a
        // BleScanException from onScanResultReceived propagates to onBackgroundScanResult.
        for (ScanResult scanResult : rxBleClient.getBackgroundScanner().onScanResultReceived(intent)) {
            PeripheralScanHelper.mapToPeripheralResult(scanResult, BLESharedPrefsManager.getPassivePeripherals())
                    .distinct(new Function<PeripheralScanResult, String>() {
                        @Override
                        public String apply(PeripheralScanResult peripheralResult) throws Exception {
                            return peripheralResult.getDevice().getMacAddress();
                        }
                    }).blockingForEach(new Consumer<PeripheralScanResult>() {
                @Override
                public void accept(PeripheralScanResult peripheralResult) {
                    scanResults.add(peripheralResult);
                }
            });
        }
        return scanResults;
    }

    public Observable<PeripheralScanResult> scanInBackground(final Set<BluetoothPeripheral> scanningPeripherals) {
        Intent intent = new Intent(context, BluetoothScanningService.class);
        /* On API >= 26 use the background scanner unless a foreground service is preferred; older versions start the service */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!preferForegroundService) {
                // Each time the state becomes READY_TO_SCAN, startScan is called again and the
                // relay's results are followed; any other state switches to never, which drops the
                // previous subscription, so no results pass until the scanner is ready again.
                return peripheralScanner.observeScanState().switchMap(new Function<RxBlePeripheralScanner.ScanState, ObservableSource<PeripheralScanResult>>() {
                    @Override
                    public ObservableSource<PeripheralScanResult> apply(RxBlePeripheralScanner.ScanState scanState) throws Exception {
                        if (scanState == RxBlePeripheralScanner.ScanState.READY_TO_SCAN) {
                            backgroundPeripheralScanner.startScan(scanningPeripherals);
                            return backgroundScanResults();
                        }
                        return Observable.never();
                    }
                });
            } else {
                context.startForegroundService(intent);
            }
        } else {
            context.startService(intent);
        }
        // Once a service is started, results reach the relay through onBackgroundScanResult; the
        // returned stream does not wait for the service.
        return backgroundScanResults();
    }

    public void setPreferForegroundService(boolean preferForegroundService) {
        this.preferForegroundService = preferForegroundService;
    }

}
