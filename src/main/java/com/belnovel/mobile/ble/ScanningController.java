/*
 * Runs single foreground scans for one peripheral and reports the outcome to a listener. scanOnce
 * cancels any scan in progress, waits two seconds before subscribing to the scanner, and delivers
 * the first result or an error. cancel disposes the live subscription and tells the stored
 * listener that the scan was cancelled. The disposable and scanListener fields are the shared
 * state: isScanning is derived from the disposable, and cancel reports to whichever listener
 * scanOnce stored last.
 */
package com.belnovel.mobile.ble;

import androidx.annotation.VisibleForTesting;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class ScanningController {

    public Disposable disposable;
    public BluetoothPeripheral bluetoothPeripheral;
    public PeripheralScanListener scanListener;
    public RxBlePeripheralScanner peripheralScanner;

    public ScanningController(RxBlePeripheralScanner peripheralScanner, BluetoothPeripheral bluetoothPeripheral) {
        this.peripheralScanner = peripheralScanner;
        this.bluetoothPeripheral = bluetoothPeripheral;
    }

    public BluetoothPeripheral getBluetoothPeripheral() {
        return this.bluetoothPeripheral;
    }

    public void scanOnce(final PeripheralScanListener listener) {
        // Cancelling first reports Cancelled to the previous listener before the field is
        // overwritten, so each earlier caller learns how its scan ended.
        cancel();
        scanListener = listener;
        // Subscription starts 2000 ms after scanOnce, and take(1) ends the scan at the first
        // result. After a result or an error the subscriber reports itself disposed, so isScanning
        // turns false.
        disposable = prepareScan()
                .delaySubscription(2000, TimeUnit.MILLISECONDS)
                .take(1)
                .subscribe(new Consumer<PeripheralScanResult>() {
                               @Override
                               public void accept(PeripheralScanResult peripheralScanResult) throws Exception {
                                   // The callbacks use the listener passed in, not the field, so
                                   // cleanup does not silence a scan already under way.
                                   if (listener != null) {
                                       listener.onPeripheralFound(ScanningController.this, peripheralScanResult);
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                if (listener != null) {
                                    // Errors that are already BelnovelBluetoothError pass through;
                                    // anything else is reported as CommunicationFailure.
                                    if (throwable instanceof BelnovelBluetoothError) {
                                        listener.onError(ScanningController.this, (BelnovelBluetoothError) throwable);
                                    } else if (throwable instanceof BluetoothStateException) {
                                        // The Bluetooth state is logged here because the listener
                                        // only ever receives CommunicationFailure.
                                        BelnovelLog.e(throwable, new StringBuilder("Scan failed with state: ").append(((BluetoothStateException) throwable).getState()).toString());
                                        listener.onError(ScanningController.this, new BelnovelBluetoothError(BluetoothError.CommunicationFailure));
                                    } else {
                                        listener.onError(ScanningController.this, new BelnovelBluetoothError(BluetoothError.CommunicationFailure));
                                    }
                                }
                            }
                        });
    }

    public void cancel() {
        if (isScanning()) {
            // Once disposed, the subscription delivers no result or error, so Cancelled is the
            // only callback the listener gets for this scan.
            disposable.dispose();
            disposable = null;
            if (scanListener != null) {
                scanListener.onError(this, new BelnovelBluetoothError(BluetoothError.Cancelled));
            }
        }
    }

    public void cleanup() {
        // Only clears the stored listener; a later cancel still disposes the scan but reports
        // nothing.
        scanListener = null;
    }

    public boolean isScanning() {
        return disposable != null && !disposable.isDisposed();
    }

    @VisibleForTesting
    public Observable<PeripheralScanResult> prepareScan() {
        // Marked visible for tests; scanOnce builds on whatever stream this returns.
        return peripheralScanner.scanInForeground(bluetoothPeripheral);
    }

    public interface PeripheralScanListener {
        void onPeripheralFound(ScanningController controller, PeripheralScanResult result);

        void onError(ScanningController controller, BelnovelBluetoothError error);
    }
}
