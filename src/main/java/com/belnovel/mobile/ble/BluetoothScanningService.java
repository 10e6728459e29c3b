/*
 * Keeps a background Bluetooth scan running for the passive peripherals stored in shared
 * preferences, and restarts itself when needed. onCreate fetches the manager singletons. Each
 * start command with a non-null intent may promote the service to the foreground using the passive
 * manager's notification parameters, then calls handlePeripherals to either start a scan or shut
 * down. Scan results flow from the peripheral scanner through createScan's doOnNext to the
 * background scanner callback, while startScanning only holds the subscription that stopScan
 * disposes. onDestroy stops the scan and cancels every controller in the shared map.
 */
package com.belnovel.mobile.ble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.BelnovelMobile;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * used to scan for the peripheral in the background.
 */
public class BluetoothScanningService extends Service {

    public IBelnovelBluetoothManager bluetoothManager;
    /**
     * Holds the single live scan; it is null whenever no scan has been started or stopScan has
     * run.
     */
    public Disposable scanningSubscription;
    public PassiveBluetoothManager proxy;
    /**
     * In the code shown, entries are only cancelled and removed, in cleanup.
     */
    public final Map<String, BluetoothController> bluetoothControllers = new ConcurrentHashMap<>();
    /**
     * Recomputed on every non-null start command; it decides between stopForeground and stopSelf,
     * and whether onTaskRemoved schedules a restart.
     */
    public boolean runningAsForegroundService = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void cleanup() {
        stopScan();

        // Holding the map's monitor makes cancel-then-clear one step for any other block
        // synchronized on the same map.
        synchronized (bluetoothControllers) {
            for (BluetoothController controller : bluetoothControllers.values()) {
                controller.cancelOperation();
            }

            bluetoothControllers.clear();
        }
    }

    /**
     * Creates the PeripheralScanResult observable emitter for scanning for bluetooth peripherals.
     *
     * @param peripherals A list of devices on which to scan for
     * @return The observable that will emit scan results
     */
    public Observable<PeripheralScanResult> createScan(Set<BluetoothPeripheral> peripherals) {
        // Relies on onCreate having set bluetoothManager; the subscriber receives the same
        // results, but the real handling happens in doOnNext.
        return bluetoothManager.getPeripheralScanner()
                .scanInBackground(peripherals)
                //Passes each result on to the background scanner callback
                .doOnNext(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult peripheralScanResult) throws Exception {
                        // Each result is wrapped in a one-element list, so the callback is invoked
                        // once per scan result.
                        bluetoothManager.getBackgroundPeripheralScanner().onBackgroundScanResult(
                                Collections.singletonList(peripheralScanResult));
                    }
                });
    }

    /**
     * Retrieves the list of bluetooth peripherals to scan for, in the background, and starts scanning.
     */
    public void handlePeripherals() {
        Set<BluetoothPeripheral> peripherals = BLESharedPrefsManager.getPassivePeripherals();
        // An empty set stops the scan, and either drops the foreground state and removes its
        // notification, or stops the service.
        if (!peripherals.isEmpty()) {
            BelnovelLog.d("Starting scan...");
            startScanning(peripherals);
        } else {
            BelnovelLog.d("Peripherals are either null or empty. Stopping scan...");
            stopScan();
            if (runningAsForegroundService) {
                stopForeground(true);
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onCreate() {
        // The SDK is initialized before the manager singletons are fetched.
        BelnovelMobile.getInstance().initialize(getApplicationContext());
        bluetoothManager = BelnovelBluetoothManager.getInstance();
        proxy = PassiveBluetoothManager.getInstance();
    }

    @Override
    public void onDestroy() {
        BelnovelLog.d("BelnovelBluetoothService onDestroy()");
        cleanup();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        BelnovelLog.d("BluetoothScanningService onStartCommand");
        // A sticky restart can deliver a null intent; that case is logged and no scan is started.
        if(intent != null) {
            final NotificationParams params = proxy.getNotificationParams();
            // Foreground mode is used only when both the parameters and their notification are
            // present.
            if (params != null && params.getNotification() != null) {
                startForeground(params.getId(), params.getNotification());
                runningAsForegroundService = true;
            } else {
                runningAsForegroundService = false;
            }

            handlePeripherals();
        } else {
            BelnovelLog.w("BluetoothScanningService was passed a null intent... ignoring...");
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // A foreground service is left running, so no restart is scheduled.
        if (runningAsForegroundService) {
            return;
        }

        Intent restartService = new Intent( this,
                BluetoothScanningService.class );

        // FLAG_CANCEL_CURRENT replaces any pending restart that was made with the same request
        // code 0.
        PendingIntent restartServicePI = PendingIntent.getService(
                this, 0, restartService,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The wakeup alarm starts the service again 1000 ms after the task was removed.
        alarmService.set(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, restartServicePI);
    }

    /**
     * Performs a scanning session for the given peripherals; results are passed on by {@link #createScan(Set)}.
     * <p>
     * In case of error, the BelnovelLog call contains the error
     *
     * @param peripherals The devices to search for
     */
    public void startScanning(Set<BluetoothPeripheral> peripherals) {
        // Disposing the previous subscription first prevents two concurrent scans when the service
        // is started again.
        stopScan();
        scanningSubscription = createScan(peripherals)
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<PeripheralScanResult>() {
                    @Override
                    public void accept(PeripheralScanResult belnovelBluetoothDevices) {
                        //Results are already handled in doOnNext
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // An error ends the stream and is only logged; no new scan starts until
                        // handlePeripherals runs again.
                        BelnovelLog.e(throwable.getMessage());
                    }
                });
    }

    /**
     * Ends the current scanning session
     */
    public void stopScan() {
        // Can be called any number of times; afterwards the field is always null.
        if (scanningSubscription != null) {
            if (!scanningSubscription.isDisposed()) {
                scanningSubscription.dispose();
            }

            scanningSubscription = null;
        }
    }
}
