/*
 * Runs one pair or read request for a BluetoothPeripheral, from scan to result. performOperation
 * cancels the manager's other operations for the same peripheral ID, registers with
 * PassiveBluetoothManager as the foreground controller and starts a scan. Each discovered device
 * is announced to the listeners and then passed to the manager's pair or read call, whose result
 * comes back through PAIR_LISTENER or READ_LISTENER. handleSuccess and handleFail notify the
 * current listener and the deprecated callback, both held only weakly, and then cleanup releases
 * the scanning controller and the foreground registration.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import androidx.annotation.NonNull;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class BluetoothPeripheralController {

    /**
     * Held weakly so this controller does not keep the caller's listener alive; the caller must
     * hold a strong reference, or the listener is collected and receives nothing.
     */
    public WeakReference<BluetoothPeripheralControllerListener> wrListener = new WeakReference<>(null);
    public WeakReference<DeprecatedBluetoothPeripheralControllerListener> deprecatedListener = new WeakReference<>(null);
    /**
     * Set from the scan callback once a device is found. cleanup does not clear it, so it can
     * still refer to the last device operation.
     */
    public BluetoothController bluetoothController;
    public BluetoothPeripheral bluetoothPeripheral;
    public ScanningController scanningController;
    public IBelnovelBluetoothManager bluetoothManager;


    /**
     * Null-safe mode test; the result handlers use it to choose between read and pair behaviour.
     */
    public static boolean isReading(BluetoothController controller) {
        return controller != null && controller.operation() == BluetoothController.ControllerMode.READ;
    }


    /**
     * Asks the adapter to turn on only when it is off or turning off; all other states are left as
     * they are.
     */
    public static void enableBluetooth() {
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager)BelnovelMobile.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        int state = bluetoothAdapter.getState();
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            bluetoothAdapter.enable();
        }
    }


    /**
     * Uses the shared BelnovelBluetoothManager singleton.
     */
    public BluetoothPeripheralController() {
        this(BelnovelBluetoothManager.getInstance());
    }


    /**
     * Lets a different IBelnovelBluetoothManager be supplied; every scan, pair, read and
     * per-peripheral cancel goes through it.
     */
    public BluetoothPeripheralController(IBelnovelBluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }


    @Deprecated
    public BluetoothPeripheralController(DeprecatedBluetoothPeripheralControllerListener listener) {
        this();
        setPeripheralControllerListener(listener);
    }


    /**
     * The order matters: the scanning controller is cleaned up and dropped first, and then the
     * foreground registration made in performOperation is withdrawn.
     */
    private void cleanup() {
        if (getScanningController() != null) {
            getScanningController().cleanup();
            scanningController = null;
        }
        PassiveBluetoothManager.getInstance().unregisterForegroundBluetoothController();
    }


    /**
     * Cancels the scan and any device operation already started, then cleans up; each cancel step
     * is skipped when its controller is null.
     */
    public void cancel() {
        if (getScanningController() != null) {
            getScanningController().cancel();
        }
        if (getBluetoothController() != null) {
            getBluetoothController().cancelOperation();
        }
        cleanup();
    }


    public BluetoothController getBluetoothController() {
        return bluetoothController;
    }


    public BluetoothPeripheral getBluetoothPeripheral() {
        return bluetoothPeripheral;
    }


    public ScanningController getScanningController() {
        return scanningController;
    }


    /**
     * The current listener receives every failure unchanged. For the deprecated callback, a
     * cancelled read goes to didCancelReadingForPeripheral and any other read failure to
     * readingFailedForPeripheral. Everything else, including failures while no device controller
     * exists (isReading is false for null), goes to didNotPairPeripheral. Cleanup always follows.
     */
    private void handleFail(BluetoothPeripheral peripheral, BluetoothError error) {
        BelnovelLog.d("Operation failed with error: " + error.getMessage());

        BluetoothPeripheralControllerListener listener = wrListener.get();
        if (listener != null) {
            listener.onFail(this, peripheral, error);
        }

        DeprecatedBluetoothPeripheralControllerListener callback = deprecatedListener.get();
        if (callback != null) {
            if (BluetoothPeripheralController.isReading(bluetoothController)) {
                if (error == BluetoothError.Cancelled) {
                    callback.didCancelReadingForPeripheral(this, peripheral);
                } else {
                    callback.readingFailedForPeripheral(this, peripheral, error);
                }
            } else {
                callback.didNotPairPeripheral(this, peripheral, error);
            }
        }
        cleanup();
    }


    /**
     * Called from the scan callback before the device operation starts. The listener gets
     * onPeripheralDiscovered, and the deprecated callback gets the read or pair variant chosen by
     * isReading.
     */
    private void handlePeripheralFound(BluetoothPeripheral peripheral) {
        BluetoothPeripheralControllerListener listener = wrListener.get();
        DeprecatedBluetoothPeripheralControllerListener callback = deprecatedListener.get();

        if (listener != null) {
            listener.onPeripheralDiscovered(this, peripheral);
        }
        if (callback != null) {
            if (BluetoothPeripheralController.isReading(bluetoothController)) {
                callback.isReadyToReadFromPeripheral(this, peripheral);
            } else {
                callback.isPairing(this, peripheral);
            }
        }
    }


    /**
     * For reads, the listener's onSuccess is called inside shouldSubmitRecords, and the records go
     * to the Session only when that returns true. For pairs, onSuccess receives the records (an
     * empty list from PAIR_LISTENER) and the deprecated callback gets didPairPeripheral. The
     * peripheral reported is the one held by the device controller.
     */
    private void handleSuccess(List<Record> records) {
        BluetoothPeripheralControllerListener listener = wrListener.get();

        if (BluetoothPeripheralController.isReading(bluetoothController)) {
            if (shouldSubmitRecords(bluetoothController, records)) {
                Session.getInstance().submitRecords(records);
            }
        } else {
            DeprecatedBluetoothPeripheralControllerListener callback = deprecatedListener.get();

            if (listener != null) {
                listener.onSuccess(this, bluetoothController.bluetoothPeripheral, records);
            }

            if (callback != null) {
                callback.didPairPeripheral(this, bluetoothController.bluetoothPeripheral);
            }
        }
        cleanup();
    }


    public boolean operationInProgress() {
        return bluetoothController != null && !bluetoothController.operationInProgress();
    }


    /**
     * Replaces the listener, then starts a SCAN-mode operation, which pairs with the device that
     * is found. Returns false when performOperation refuses, or when an exception was caught and
     * already reported through handleFail.
     */
    public boolean pairPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener) {
        setPeripheralControllerListener(listener);
        boolean success = true;
        try {
            success = performOperation(BluetoothController.ControllerMode.SCAN, peripheral);
        } catch (InvalidUserException e) {
            handleFail(peripheral, BluetoothError.NoUser);
            success = false;
        } catch (PackageAccessException e) {
            handleFail(peripheral, BluetoothError.INVALID_LICENSE);
            success = false;
        }

        return success;
    }


    public boolean performOperation(final BluetoothController.ControllerMode operation, @NonNull final BluetoothPeripheral bluetoothPeripheral) throws PackageAccessException, InvalidUserException {
        boolean success = !operationInProgress();

        if (success) {
            // Cancels the manager's other operations for the same peripheral ID before this
            // request takes over.
            bluetoothManager.cancelOperationsForPeripheral(bluetoothPeripheral.getPeripheralID());
            this.bluetoothPeripheral = bluetoothPeripheral;

            // Each discovery first announces the peripheral and then starts the device operation,
            // keeping the returned controller for the result handlers and cancel.
            IBelnovelBluetoothManager.PeripheralScanListener listener = new IBelnovelBluetoothManager.PeripheralScanListener() {
                @Override
                public void onPeripheralScan(BluetoothPeripheral peripheral, String address) {
                    handlePeripheralFound(peripheral);
                    try {
                        bluetoothController = performOperationForDevice(operation, peripheral, address);
                    } catch (InvalidUserException e) {
                        // An InvalidUserException from starting the device operation is reported
                        // as NoUser instead of escaping the callback.
                        handleFail(peripheral, BluetoothError.NoUser);
                    }
                }


                @Override
                public void onError(BluetoothPeripheral peripheral, BelnovelBluetoothError e) {
                    handleFail(peripheral, e.getError());
                }
            };
            // Registered before the scan starts, so the unregister in cleanup always has a
            // matching registration.
            PassiveBluetoothManager.getInstance().registerForegroundBluetoothController();
            scanningController = bluetoothManager.scan(bluetoothPeripheral, listener);
        }
        return success;
    }


    /**
     * READ mode starts a read through READ_LISTENER, and SCAN mode starts pairing through
     * PAIR_LISTENER; any other mode starts nothing and returns null.
     */
    public BluetoothController performOperationForDevice(final BluetoothController.ControllerMode mode, final BluetoothPeripheral peripheral, final String address) throws PackageAccessException, InvalidUserException {
        BluetoothController controller = null;
        switch (mode) {
            case READ:
                controller = bluetoothManager.read(peripheral, address, READ_LISTENER);
                break;

            case SCAN:
                controller = bluetoothManager.pair(peripheral, address, PAIR_LISTENER);
                break;
        }
        return controller;
    }


    /**
     * Bonding counts as success with no records, so the listener's onSuccess receives an empty
     * list.
     */
    public final IBelnovelBluetoothManager.PeripheralPairListener PAIR_LISTENER = new IBelnovelBluetoothManager.PeripheralPairListener() {
        @Override
        public void onBonded(String address, BluetoothPeripheral peripheral) {
            handleSuccess(Collections.<Record>emptyList());
        }


        @Override
        public void onError(String address, BluetoothPeripheral peripheral, BelnovelBluetoothError e) {
            handleFail(peripheral, e.getError());
        }
    };


    /**
     * Both outcomes go through the same handlers as pairing; the received records reach
     * handleSuccess, which decides whether to submit them.
     */
    public final IBelnovelBluetoothManager.PeripheralReadListener READ_LISTENER = new IBelnovelBluetoothManager.PeripheralReadListener() {
        @Override
        public void onRecords(String address, BluetoothPeripheral peripheral, List<Record> records) {
            handleSuccess(records);
        }


        @Override
        public void onError(String address, BluetoothPeripheral peripheral, BelnovelBluetoothError e) {
            handleFail(peripheral, e.getError());
        }
    };


    /**
     * Replaces the listener and starts a READ operation. Returns false when performOperation
     * refuses, or when an exception was already reported through handleFail.
     */
    public boolean readFromPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralControllerListener listener) {
        setPeripheralControllerListener(listener);
        boolean success = true;
        try {
            success = performOperation(BluetoothController.ControllerMode.READ, peripheral);
        } catch (InvalidUserException e) {
            handleFail(peripheral, BluetoothError.NoUser);
            success = false;
        } catch (PackageAccessException e) {
            handleFail(peripheral, BluetoothError.INVALID_LICENSE);
            success = false;
        }

        return success;
    }


    /**
     * Replaces any earlier listener rather than adding to it; passing null stops all notifications
     * to the modern listener.
     */
    public void setPeripheralControllerListener(BluetoothPeripheralControllerListener listener) {
        this.wrListener = new WeakReference<>(listener);
    }


    /**
     * Both listeners must agree, and a missing one counts as agreement. For example, with neither
     * set the result is true; if the listener's onSuccess returns false, the result is false and
     * the deprecated callback is never asked.
     */
    public boolean shouldSubmitRecords(BluetoothController controller, List<Record> records) {
        boolean shouldSubmit;

        BluetoothPeripheralControllerListener listener = wrListener.get();
        DeprecatedBluetoothPeripheralControllerListener callback = deprecatedListener.get();

        shouldSubmit = listener == null || listener.onSuccess(this, controller.bluetoothPeripheral, records);

        if (shouldSubmit) {
            if (callback != null) {
                shouldSubmit = callback.shouldSubmitReadingsFromPeripheral(this, controller.bluetoothPeripheral, records);
            }
        }

        return shouldSubmit;
    }


    // DEPRECATED

    @Deprecated
    public void setPeripheralControllerListener(DeprecatedBluetoothPeripheralControllerListener listener) {
        // Held weakly like the modern listener; it receives the older per-mode callbacks from the
        // handlers.
        this.deprecatedListener = new WeakReference<>(listener);
    }


    @Deprecated
    public boolean readFromPeripheral(BluetoothPeripheral peripheral) {
        boolean success = true;
        try {
            success = performOperation(BluetoothController.ControllerMode.READ, peripheral);
        } catch (InvalidUserException e) {
            handleFail(peripheral, BluetoothError.NoUser);
            success = false;
        } catch (PackageAccessException e) {
            handleFail(peripheral, BluetoothError.INVALID_LICENSE);
            success = false;
        }

        return success;
    }


    @Deprecated
    public boolean pairPeripheral(BluetoothPeripheral peripheral) {
        boolean success;
        try {
            success = performOperation(BluetoothController.ControllerMode.SCAN, peripheral);
        } catch (InvalidUserException e) {
            handleFail(peripheral, BluetoothError.NoUser);
            success = false;
        } catch (PackageAccessException e) {
            handleFail(peripheral, BluetoothError.INVALID_LICENSE);
            success = false;
        }

        return success;
    }
}
