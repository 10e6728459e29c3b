/*
 * Keeps a background BLE scan running for the saved passive peripherals while no foreground scan
 * is active, and starts a read on each peripheral the scan reports. Every start first stops any
 * earlier scan, so at most one subscription and one platform scan exist at a time. Results are
 * deduplicated and then throttled per MAC address using lastReadTimes, which the read listener
 * updates. They are then reported to the passive manager and read through the bluetooth manager,
 * with records going to the session. Foreground scan callbacks toggle the background flag and
 * resume after a 5 second delay, and peripheral changes, preference changes and logout restart or
 * stop the scan.
 */
package com.belnovel.mobile.ble;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Uses an {@link RxBackgroundPeripheralScanner} to scan for passive peripherals, passing discovered
 * peripherals back to the {@link PassiveBluetoothManager} and issuing the {@link IBelnovelBluetoothManager#read(BluetoothPeripheral, String, IBelnovelBluetoothManager.PeripheralReadListener)}
 * command to read reading data from passive peripherals.
 * <p>
 * Background scanning is paused while a foreground scan is running and restarted whenever the
 * set of passive peripherals changes.
 */
public class BackgroundBluetoothDelegate {
    public final IBelnovelBluetoothManager bluetoothManager;
    public NotificationParams notificationParams;
    public final PassiveBluetoothManager passiveBluetoothManager;

    /**
     * Starts true, so background scanning is allowed until onForegroundScanStart clears it.
     */
    public boolean background = true;
    /**
     * Runs resumeScanning on the main thread; stopScanningInBackground removes pending posts so a
     * queued resume cannot fire after a stop.
     */
    public Handler scanResumeHandler = new Handler(Looper.getMainLooper());
    public RxBackgroundPeripheralScanner backgroundScanner;
    /**
     * Replaced as a whole by onPeripheralsChanged rather than edited in place; an empty set means
     * no scan is started.
     */
    public Set<BluetoothPeripheral> peripherals = new HashSet<>();
    /**
     * MAC address to wall-clock ms of the last finished read, success or failure; the scan filter
     * skips a MAC for 15 s after this time.
     */
    public final Map<String, Long> lastReadTimes = new HashMap<>();
    public final Session session;

    /**
     * Null when no scan subscription exists; kept so the next start or stop can dispose it.
     */
    public Disposable scanningDisposable;

    /**
     * Goes through startScanningInBackground, so a delayed resume still checks the background flag
     * and the peripheral set before scanning.
     */
    public Runnable resumeScanning = new Runnable() {
        @Override
        public void run() {
            startScanningInBackground();
        }
    };

    public final IBelnovelBluetoothManager.PeripheralReadListener readListener = new IBelnovelBluetoothManager.PeripheralReadListener() {
        @Override
        public void onError(String macAddress, BluetoothPeripheral peripheral, BelnovelBluetoothError e) {
            // Failures are stamped too, so a peripheral that keeps failing is retried at most once
            // per 15 s window.
            lastReadTimes.put(macAddress, System.currentTimeMillis());
            passiveBluetoothManager.onReadFailed(peripheral, e.getError());
        }

        @Override
        public void onRecords(String macAddress, BluetoothPeripheral peripheral, List<Record> records) {
            lastReadTimes.put(macAddress, System.currentTimeMillis());
            session.submitRecords(records);
            passiveBluetoothManager.onRecordsCaptured(peripheral, records);
        }
    };

    public BackgroundBluetoothDelegate(PassiveBluetoothManager passiveBluetoothManager, IBelnovelBluetoothManager bluetoothManager, Session session) {
        this.passiveBluetoothManager = passiveBluetoothManager;
        this.bluetoothManager = bluetoothManager;
        backgroundScanner = bluetoothManager.getBackgroundPeripheralScanner();
        // Loads the persisted set so the first start can scan without waiting for
        // onPeripheralsChanged.
        peripherals = BLESharedPrefsManager.getPassivePeripherals();
        this.session = session;

        // Only session stop matters here: it runs the logout path, which stops scanning and clears
        // peripherals and anchors.
        session.addSessionConnectionListener(new Session.SessionConnectionListener() {
            @Override
            public void onSessionStarted(User user) {

            }

            @Override
            public void onSessionStopped(User user, List<Record> list) {
                onUserLogout();
            }
        });
    }

    /**
     * Restart entry point used by every trigger; it is a no-op beyond stopping when a foreground
     * scan is active or no peripherals are set.
     */
    private void startScanningInBackground() {
        // Stopping first cancels the platform scan, disposes the old subscription and drops any
        // pending resume, so repeated calls never stack scans.
        stopScanningInBackground();
        if (isBackground()) {
            if (getPeripherals().size() > 0) {
                // The subscriber only logs; the real work is in the doOnNext steps of
                // scanResultObservable. An error is logged and ends the subscription, and nothing
                // here restarts it.
                this.scanningDisposable = scanResultObservable()
                        .subscribe(new Consumer<PeripheralScanResult>() {
                            @Override
                            public void accept(PeripheralScanResult peripheralScanResult) throws Exception {
                                BelnovelLog.d(peripheralScanResult.toString());
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                BelnovelLog.e(throwable);
                            }
                        });
            }
        } else {
            BelnovelLog.d("Foreground operation in progress, not starting background scanning.");
        }
    }

    private void stopScanningInBackground() {
        scanResumeHandler.removeCallbacks(resumeScanning);

        if (backgroundScanner != null) {
            backgroundScanner.cancelBackgroundScan();
        }

        if (scanningDisposable != null) {
            if (!scanningDisposable.isDisposed()) {
                scanningDisposable.dispose();
            }
            scanningDisposable = null;
        }
    }

    public NotificationParams getNotificationParams() {
        return notificationParams;
    }

    public Set<BluetoothPeripheral> getPeripherals() {
        // Read-only view, so callers cannot change the set behind the running scan; a null field
        // yields an empty set.
        return this.peripherals != null ? Collections.unmodifiableSet(this.peripherals) : Collections.<BluetoothPeripheral>emptySet();
    }

    public boolean isBackground() {
        return background;
    }

    public void onForegroundScanStart() {
        synchronized (this) {
            // Stopping before clearing the flag ends the background scan before the foreground one
            // begins.
            stopScanningInBackground();
            background = false;
        }
    }

    public void onForegroundScanStop() {
        synchronized (this) {
            background = true;

            // The 5000 ms delay gives the foreground scan time to wind down; if another foreground
            // scan starts first, its stop call removes this pending resume.
            if (peripherals.size() > 0) {
                scanResumeHandler.postDelayed(resumeScanning, 5000L);
            }
        }
    }

    public void onNotificationParamsChange(NotificationParams notificationParams, boolean start) {
        this.notificationParams = notificationParams;
        if (start) {
            startScanningInBackground();
        }
    }

    public void onPeripheralsChanged(Set<BluetoothPeripheral> peripherals) {
        // Null becomes an empty set, so a cleared list stops scanning on the restart below.
        this.peripherals = peripherals != null ? peripherals : new HashSet<BluetoothPeripheral>();
        BLESharedPrefsManager.setPassivePeripherals(peripherals);
        startScanningInBackground();
    }

    public void onPreferForegroundChange(boolean prefersForeground) {
        stopScanningInBackground();
        // The scan is stopped before the scanner's preference changes and restarted after, so the
        // new setting applies to a fresh scan.
        backgroundScanner.setPreferForegroundService(prefersForeground);
        startScanningInBackground();
    }

    public void onUserLogout() {
        stopScanningInBackground();
        // Passing null clears both the in-memory set and the persisted one, so
        // startScanningInBackground inside it starts nothing.
        onPeripheralsChanged(null);
        BLESharedPrefsManager.clearAnchors();
    }

    @VisibleForTesting
    public Observable<PeripheralScanResult> scanResultObservable() {
        // Scans for the peripherals field as it is at subscription time; later changes need a
        // restart through startScanningInBackground.
        return backgroundScanner.scanInBackground(peripherals)
                .distinctUntilChanged(new BiPredicate<PeripheralScanResult, PeripheralScanResult>() {
                    @Override
                    public boolean test(PeripheralScanResult peripheralScanResult, PeripheralScanResult peripheralScanResult2) throws Exception {
                        // Drops a result when it has the same MAC as the result just before it and
                        // arrived within 1000 ms of it. The comparison uses the immediate
                        // predecessor even if that was dropped, so hits at 0, 800 and 1600 ms pass
                        // only the first.
                        return peripheralScanResult.getDevice().getMacAddress().equals(peripheralScanResult2.getDevice().getMacAddress()) &&
                                peripheralScanResult2.getScanTime() <= peripheralScanResult.getScanTime() + 1000;
                    }
                })
                .filter(new Predicate<PeripheralScanResult>() {
                    @Override
                    public boolean test(PeripheralScanResult peripheralScanResult) {
                        // A MAC with no recorded read always passes. With a last read at 10000 ms,
                        // a result at 25000 ms is dropped and one at 25001 ms passes, since it
                        // must exceed the last read plus 15000.
                        Long latestTime = lastReadTimes.get(peripheralScanResult.getDevice().getMacAddress());
                        return latestTime == null || System.currentTimeMillis() > latestTime + 1000 * 15;
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) {
                        // Runs once on subscription, before any result, so the manager hears of
                        // the scan start even if nothing is found.
                        passiveBluetoothManager.onScanStarted(peripherals);
                        BelnovelLog.d("Scanning for peripherals!");
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult peripheralScanResult) throws Exception {
                        passiveBluetoothManager.onPeripheralScanned(peripheralScanResult.getPeripheral());
                    }
                })
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult peripheralScanResult) throws Exception {
                        // The read is started only after the manager has been told of the scanned
                        // peripheral; its outcome comes back through readListener.
                        bluetoothManager.read(peripheralScanResult.getPeripheral(), peripheralScanResult.getDevice().getMacAddress(), readListener);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        // doFinally fires on completion, error or dispose, so the dispose in
                        // stopScanningInBackground also reports the scan as stopped.
                        passiveBluetoothManager.onScanStopped();
                        BelnovelLog.d("No longer scanning for peripherals");
                    }
                });
    }
}
