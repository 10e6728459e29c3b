package com.belnovel.mobile.ble;

import android.content.Context;
import android.os.Build;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used to handle operations with {@link BluetoothPeripheral} instances.
 *
 * Use {@link #getInstance()} to obtain an instance of this class.
 * A standard way of pairing with a device may look something like this:
 *
 *      BelnovelBluetoothManager.getInstance().pair(peripheral, macAddress, new IBelnovelBluetoothManager.PeripheralPairListener() {
 *
 *          @Override
 *          public void onBonded(String macAddress, BluetoothPeripheral peripheral) {
 *              // The pairing process completed successfully
 *          }
 *
 *          @Override
 *          public void onError(String macAddress, BluetoothPeripheral peripheral, BelnovelBluetoothError error) {
 *              // An error has occurred
 *          }
 *      });
 *
 */

public class BelnovelBluetoothManager implements IBelnovelBluetoothManager {

    /**
     * Keyed by MAC address; at most one controller per device. An entry is added before the
     * operation starts and removed by the listener on success or failure, so a second pair or read
     * for the same address returns the running controller.
     */
    public final Map<String, BluetoothController> activeControllers = new ConcurrentHashMap<>();
    //shared state with RxBlePeripheralScanner and RxBackgroundPeripheralScanner
    public final Map<String, Long> lastSeenScanTimes = new ConcurrentHashMap<>();

    public RxBleClient client;

    /**
     * Created lazily by getInstance(); the constructor is public, so further instances can also be
     * made, each replacing the global RxJava error handler.
     */
    public static BelnovelBluetoothManager instance;
    public RxBlePeripheralScanner peripheralScanner;
    public RxBackgroundPeripheralScanner backgroundPeripheralScanner;

    /**
     * Synchronized so concurrent first calls cannot build two managers, each with its own
     * RxBleClient and scanners.
     */
    public static synchronized BelnovelBluetoothManager getInstance() {

        if (instance == null) {
            instance = new BelnovelBluetoothManager(BelnovelMobile.getApplicationContext());
        }
        return instance;
    }

    public BelnovelBluetoothManager(Context context) {
        this.client = RxBleClient.create(context);
        this.peripheralScanner = new RxBlePeripheralScanner(client, lastSeenScanTimes);

        // Stays null below Android O; RxBackgroundPeripheralScanner receives null in that case.
        BackgroundPeripheralScanner bgPeripheralScanner = null;
            // BLE background scans are only available from Android O on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bgPeripheralScanner = new BackgroundPeripheralScanner(context);
        }

        // Both scanners share lastSeenScanTimes with the foreground scanner, so a scan seen by
        // either updates the same per-device timestamps.
        this.backgroundPeripheralScanner = new RxBackgroundPeripheralScanner(context, client, peripheralScanner, bgPeripheralScanner, lastSeenScanTimes);

        // This replaces the process-wide RxJava handler, affecting every RxJava chain in the app,
        // not only BLE ones.
        RxJavaPlugins.setErrorHandler(errorHandler);
    }

    public RxBleClient getClient() {
        return client;
    }

    // Global RxJava error handler: errors that could not be delivered elsewhere
    // (such as unexpected device disconnections) are logged here instead of
    // being raised as uncaught errors.
    public static Consumer<? super Throwable> errorHandler = new Consumer<Throwable>() {

        @Override
        public void accept(Throwable throwable) {

            // Checks the cause, not the throwable itself, because a disconnect arrives wrapped
            // (for example inside an UndeliverableException); it is logged at debug level only.
            if (throwable.getCause() instanceof BleDisconnectedException) {
                BelnovelLog.d("An unexpected device disconnection occurred: " + throwable.getCause().getMessage());
            } else if(throwable instanceof UndeliverableException) {
                BelnovelLog.d("An error was not deliverable: " + throwable.getMessage());
                BelnovelLog.e(throwable);
            } else if(throwable instanceof CompositeException) {
                // Each inner error is logged separately so none is hidden behind the composite.
                for(Throwable t : ((CompositeException) throwable).getExceptions()) {
                    BelnovelLog.e(t, "Uncaught error.");
                }
            } else  {
                BelnovelLog.w(throwable, "Uncaught error.");
            }
        }
    };

    /**
     * Pairs with the given peripheral at the given MAC address.
     *
     * If an operation for the same MAC address is already in progress, the controller of that
     * operation is returned and no new operation is started.
     *
     * Pairing isn't possible without a Belnovel user.
     *
     * @param peripheral The BluetoothPeripheral to attempt to pair with.
     * @param macAddress The MAC address of the device to pair with.
     * @param listener notified when the device was bonded or an error has occurred
     * @return the controller for the operation. This controller can be used to
     * cancel the operation once initiated.
     * @throws PackageAccessException if there is no access to the BLE feature
     * @throws InvalidUserException if the session has no valid User
     */
    @Override
    public BluetoothController pair(final BluetoothPeripheral peripheral, final String macAddress, final PeripheralPairListener listener) throws PackageAccessException, InvalidUserException {
            // Access is checked before the user, so a missing BLE feature is reported even when no
            // user is signed in.
            if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)){
                PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
            }

            // make sure we have a user
            if (!haveValidUser()) {
                throw new InvalidUserException(BluetoothError.NoUser.getMessage());
            }

        // The listener is created on every call but only attached when a new controller is made;
        // if one is already running, this listener and its callbacks are discarded.
        BluetoothControllerListener controllerListener = new BluetoothControllerListener() {

            @Override
            public void onFail(BluetoothController controller, BluetoothError error) {
                if (listener != null) {
                    listener.onError(controller.bluetoothDevice.getMacAddress(),
                            controller.getBluetoothPeripheral(),
                            new BelnovelBluetoothError(error));
                }
                // Removal happens after the caller is notified, so a pair started from inside
                // onError still finds the old controller and gets it back.
                activeControllers.remove(controller.bluetoothDevice.getMacAddress());
            }

            @Override
            public void onSuccess(BluetoothController controller, List<Record> records) {
                if (listener != null) {
                    listener.onBonded(controller.bluetoothDevice.getMacAddress(), controller.getBluetoothPeripheral());
                }

                synchronized (activeControllers) {
                    activeControllers.remove(controller.bluetoothDevice.getMacAddress());
                }
            }
        };

        // Get and put are done under one lock so two callers for the same address cannot both
        // create a controller.
        synchronized (activeControllers) {
            BluetoothController controller = activeControllers.get(macAddress);

            if (controller == null) {
                controller = BluetoothControllerFactory.makeScanningController(peripheral,
                        client.getBleDevice(macAddress));
                controller.setBluetoothControllerListener(controllerListener);

                // Registered before performOperation so a callback that fires synchronously can
                // still find and remove the entry.
                activeControllers.put(macAddress, controller);

                // The user is checked again because the session could change after the earlier
                // check; failing here goes through handleError so the listener cleans up the map.
                if(haveValidUser()) {
                    controller.performOperation();
                } else {
                    controller.handleError(BluetoothError.NoUser);
                }
            } else {
                BelnovelLog.d("Operation for device already in progress; ?");
            }

            return controller;
        }
    }

    /**
     * Valid means a user exists with a non-null, non-empty Belnovel user ID.
     */
    public boolean haveValidUser() {
        User user = Session.getInstance().getUser();
        return (user != null && user.getBelnovelUserID() != null && !user.getBelnovelUserID().isEmpty());
    }

    /**
     * Reads records from the given peripheral at the given MAC address.
     *
     * If an operation for the same MAC address is already in progress, the controller of that
     * operation is returned and no new operation is started.
     *
     * Reading isn't possible without a Belnovel user.
     *
     * @param peripheral The BluetoothPeripheral to read from.
     * @param macAddress The MAC address of the device to read from.
     * @param listener notified with the records read or when an error has occurred
     * @return the controller for the operation
     * @throws PackageAccessException if there is no access to the BLE feature
     * @throws InvalidUserException if the session has no valid User
     */
    @Override
    public BluetoothController read(final BluetoothPeripheral peripheral, final String macAddress, final PeripheralReadListener listener) throws PackageAccessException, InvalidUserException {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)){
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        // make sure we have a user
        if (!haveValidUser()) {
            throw new InvalidUserException(BluetoothError.NoUser.getMessage());
        }

        // Same lifecycle as in pair: the caller is notified first, then the entry for the MAC
        // address is removed.
        BluetoothControllerListener controllerListener = new BluetoothControllerListener() {

            @Override
            public void onFail(BluetoothController controller, BluetoothError error) {
                if (listener != null) {
                    listener.onError(controller.bluetoothDevice.getMacAddress(),
                            controller.getBluetoothPeripheral(),
                            new BelnovelBluetoothError(error));
                }
                synchronized (activeControllers) {
                    activeControllers.remove(controller.bluetoothDevice.getMacAddress());
                }
            }

            @Override
            public void onSuccess(BluetoothController controller, List<Record> records) {
                if (listener != null) {
                    listener.onRecords(controller.bluetoothDevice.getMacAddress(),
                            controller.getBluetoothPeripheral(),
                            records);
                }
                synchronized (activeControllers) {
                    activeControllers.remove(controller.bluetoothDevice.getMacAddress());
                }
            }
        };

        // Same single-operation-per-address rule as pair; a running pair also blocks a read for
        // that address and is returned instead.
        synchronized (activeControllers) {
            BluetoothController controller = activeControllers.get(macAddress);

            if (controller == null) {
                controller = BluetoothControllerFactory.makeReadingController(peripheral,
                        client.getBleDevice(macAddress));
                controller.setBluetoothControllerListener(controllerListener);

                activeControllers.put(macAddress, controller);

                if(haveValidUser()) {
                    controller.performOperation();
                } else {
                    controller.handleError(BluetoothError.NoUser);
                }
            } else {
                BelnovelLog.d("Operation for device already in progress; ?");
            }

            return controller;
        }
    }

    /**
     * Creates a new {@link ScanningController} that will perform a single scan operation for the
     * given {@code bluetoothPeripheral}. Its listener will be notified when the peripheral
     * has been found.
     * <p>
     * Scanning isn't possible without a Belnovel user.
     *
     * @param bluetoothPeripheral a peripheral that contains the information necessary to perform
     *                            a scanning operation
     * @param scanListener a listener that will notify when the peripheral has been found, or when
     *                     an error has occurred
     * @return the ScanningController that is scanning.
     * @throws PackageAccessException if there is no access to the BLE feature
     * @throws InvalidUserException if the session has no valid User
     */
    @Override
    public ScanningController scan(BluetoothPeripheral bluetoothPeripheral, final PeripheralScanListener scanListener) throws InvalidUserException, PackageAccessException {
        // Unlike pair and read, the user is checked before BLE access here, and the controller is
        // not tracked in activeControllers, so cancelOperationsForPeripheral does not reach it.
        if (!haveValidUser()) {
            throw new InvalidUserException(BluetoothError.NoUser.getMessage());
        }

        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)){
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        ScanningController scanningController = new ScanningController(getPeripheralScanner(), bluetoothPeripheral);
        // scanListener may be null; results are then dropped silently.
        scanningController.scanOnce(new ScanningController.PeripheralScanListener() {
            @Override
            public void onError(ScanningController controller, BelnovelBluetoothError error) {
                if (scanListener != null) {
                    scanListener.onError(controller.getBluetoothPeripheral(), error);
                }
            }

            @Override
            public void onPeripheralFound(ScanningController controller, PeripheralScanResult result) {
                if (scanListener != null) {
                    scanListener.onPeripheralScan(result.getPeripheral(), result.getDevice().getMacAddress());
                }
            }
        });

        return scanningController;
    }

    @Override
    public void cancelOperationsForPeripheral(int peripheralID) {
        // Iterates under the map lock; cancelling may trigger listener callbacks that remove
        // entries, which ConcurrentHashMap iteration tolerates.
        synchronized (activeControllers) {
            Collection<BluetoothController> controllerCollection = activeControllers.values();
            for(BluetoothController controller : controllerCollection) {
                if(controller.getBluetoothPeripheral().getPeripheralID() == peripheralID) {
                    controller.cancelOperation();
                }
            }
        }
    }

    @Override
    public RxBlePeripheralScanner getPeripheralScanner() {
        return peripheralScanner;
    }

    @Override
    public RxBackgroundPeripheralScanner getBackgroundPeripheralScanner() {
        return backgroundPeripheralScanner;
    }
}
