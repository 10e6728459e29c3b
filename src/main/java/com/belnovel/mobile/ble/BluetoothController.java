/*
 * Drives one Bluetooth LE session with a peripheral on Android, using RxAndroidBle and RxJava 2,
 * and reports a single outcome to a listener. performOperation checks feature access, may drop an
 * old bond, registers a pairing and link broadcast receiver, and opens the connection; each
 * emitted connection reaches the overridable onGattConnected hook. Subclasses then chain
 * discovery, notifications, reads and writes through the Rx helpers here, and the subscriptions
 * they start are kept in clientSubscriptions. Every path ends in handleSuccess or handleThrowable,
 * which halt those subscriptions, notify the listener and call cleanup. The state, the receiver,
 * disconnectSubject and the listener are shared by all these calls, so performOperation must come
 * first and the listener should be set before it.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble2.NotificationSetupMode;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.Timeout;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.belnovel.common.ByteUtil;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function4;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Subclasses supply operation() and override the empty on* hooks. The only hook with a default
 * body is onPeripheralBonded, which moves straight on to service discovery.
 */
public abstract class BluetoothController{
    /**
     * Used here only to list bonded devices in existsInBondedList; the shorter constructor takes
     * it from the BelnovelBluetoothManager singleton.
     */
    public RxBleClient client;

    /**
     * May be null; performOperation then only sets CONNECTING and registers nothing and connects
     * nothing.
     */
    public final RxBleDevice bluetoothDevice;
    /**
     * Supplies the connection timeout in seconds for connectRxGatt and the PIN string for
     * pairingRequestHandler.
     */
    public final BluetoothPeripheral bluetoothPeripheral;
    // Delay in milliseconds before connecting to the gatt server
    public int delayBeforeCallingConnectGatt = 100;
    // Delay in milliseconds before discovering services
    public int delayBeforeCallingDiscoverSevicesInMs = 0;

    /**
     * Bound to the main looper by the constructor; removeOperationTimeout uses it to drop a queued
     * operationTimeout.
     */
    public Handler mHandler= null;

    /**
     * cleanup sets this to null after any success or failure report, so each listener set here
     * hears at most one outcome unless it is set again.
     */
    public BluetoothControllerListener bluetoothControllerListener;

    /**
     * Public, but setState and getState are the synchronized path; handlePairReceiver reads it
     * through getState to tell a failed connect from a later disconnect.
     */
    public ControllerState state = ControllerState.INACTIVE;
    /**
     * cleanup removes any posting of this runnable from mHandler and resets it to null.
     */
    public Runnable operationTimeout = null;
    /**
     * One receiver instance is reused across several filters; because unregisterReceiver drops all
     * of its registrations at once, cleanup and registerBondReceiver each remove every filter it
     * was registered for.
     */
    public RxBondReceiver belnovelPairReceiver;
    /**
     * Holds every subscription this controller starts. Clearing it disposes them, and disposing
     * the establishConnection subscription closes the link in RxAndroidBle.
     */
    public CompositeDisposable clientSubscriptions = new CompositeDisposable();
    /**
     * connectRxGatt stops its connection stream when this emits; registerForDisconnect emits the
     * dropped connection here, and haltOperation and triggerDisconnect complete it.
     */
    public PublishSubject<RxBleConnection> disconnectSubject = PublishSubject.create();

    /**
     * Passed to retry() in connectRxGatt, so it counts extra attempts after the first, not total
     * attempts.
     */
    public int numberOfGattConnectRetriesAllowed = 1;

    /**
     * Emptied by cleanup; handleSuccess reports the list it is given, not necessarily this one.
     */
    public final List<Record> records = new ArrayList<>();

    /**
     * Both accessors lock on the controller, so updates from Rx callback threads and broadcast
     * callbacks are seen consistently.
     */
    public synchronized void setState(ControllerState state) {
        this.state = state;
    }

    public synchronized ControllerState getState() {
        return state;
    }

    public void setBluetoothControllerListener(BluetoothControllerListener bluetoothControllerListener) {
        this.bluetoothControllerListener = bluetoothControllerListener;
    }

    /**
     * Convenience form that takes the shared RxBleClient from BelnovelBluetoothManager.
     */
    public BluetoothController(RxBleDevice bluetoothDevice, BluetoothPeripheral bluetoothDeviceType) {
        this(BelnovelBluetoothManager.getInstance().getClient(), bluetoothDevice,
                bluetoothDeviceType);
    }

    public BluetoothController(RxBleClient client, RxBleDevice bluetoothDevice,
            BluetoothPeripheral bluetoothDeviceType) {
        this.client = client;
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothPeripheral = bluetoothDeviceType;
        // Created on the main looper whatever thread builds the controller, so anything posted
        // through it runs on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Indicates the mode this controller will be operating in. It's expected that a controller operates
     * exclusively in either read mode or scan mode
     *
     * @return The ControllerMode that this controller operates in
     * @see ControllerMode
     */
    public abstract ControllerMode operation();

    /**
     * Indicates if the BTController supports persistent bond info.
     *
     * @return true if BTController supports persistent bond info. False otherwise.
     * The default value is true.
     */
    public boolean supportsPersistentBondInformation() {
        // Returning false makes performOperation remove any existing bond with the device before
        // connecting.
        return true;
    }

    public boolean operationInProgress() {
        return !clientSubscriptions.isDisposed();
    }

    public BluetoothPeripheral getBluetoothPeripheral() {
        return this.bluetoothPeripheral;
    }

    /**
     * Cancels an ongoing bluetooth operation
     */
    public void cancelOperation() {
        // Clearing first stops the connection and every pending operation. handleError then
        // reports Cancelled through handleThrowable, which calls listener.onFail and cleanup.
        if (!clientSubscriptions.isDisposed()) {
            clientSubscriptions.clear();
            handleError(BluetoothError.Cancelled);
        }
    }

    private void removeOperationTimeout() {
        // Removes only the runnable currently held in operationTimeout; the reset to null keeps a
        // later cleanup from touching one already removed.
        mHandler.removeCallbacks(operationTimeout);
        operationTimeout = null;
    }

    /**
     * Cleans up any necessary listeners established for the interaction
     */
    public void cleanup() {
        // Order matters: the timeout is removed before anything is torn down, the receiver is
        // unregistered, and the listener is nulled last but one, so no later callback can report a
        // second outcome.
        removeOperationTimeout();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered or is null, which is expected after an earlier cleanup; that case is only
            // logged.
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        } catch (IllegalArgumentException e) {
            BelnovelLog.i("belnovelPairReceiver not registered. OK.");
        }
        // Later errors still reach handleThrowable, but with no listener they are not reported.
        bluetoothControllerListener = null;
        records.clear();
    }

    /**
     * Step 1 of communications. Verifies that the BLE feature is accessible and starts connecting.
     *
     * @throws PackageAccessException if the BLE feature is not accessible
     */
    public void performOperation() throws PackageAccessException {
        // throwAccessException is expected to throw PackageAccessException; execution continues to
        // the connect steps only when access is granted.
        if (!PackageAccess.hasAccess(PackageAccess.Feature.BLE)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.BLE);
        }

        // Set before the null check so handlePairReceiver can treat an ACL disconnect during this
        // phase as a pairing failure.
        setState(ControllerState.CONNECTING);

        if (this.bluetoothDevice != null) {
            // Bond removal and receiver registration come before connecting, so pairing requests
            // and early link drops raised by the connect attempt are already being watched.
            removeUnsupportedPersistentBondInformation(bluetoothDevice);
            registerCommonFilters();
            belnovelConnectGatt(this.bluetoothDevice, false);
        }

    }

    /**
     * Generic handler to respond to gatt callback
     * Subclasses should override
     */
    public void onGattConnected(RxBleDevice bluetoothDevice,
            RxBleConnection gatt, int status) {
    }

    /**
     * Generic handler to respond to gatt callback on disconnect
     * Subclasses should override
     */
    public void onGattDisconnected(RxBleDevice bluetoothDevice,
            RxBleConnection gatt, int status) {

    }

    /**
     * Generic handler to respond to service discovered callback
     * Subclasses should override
     */
    public void onServicesDiscovered(RxBleDevice bluetoothDevice,
            RxBleConnection gatt, int status) {

    }

    /**
     * Generic handler to respond to characteristic write callback
     * Subclasses should override
     */
    public void onCharacteristicWrite(RxBleDevice bluetoothDevice,
            RxBleConnection gatt,
            BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Generic handler to respond to peripheral bonded event
     * Subclasses should override
     */
    public void onPeripheralBonded(RxBleDevice bluetoothDevice,
            RxBleConnection gatt) {
        // Default reaction to the BOND_BONDED broadcast handled in handlePairReceiver: continue to
        // service discovery on the same connection.
        discoverServices(bluetoothDevice, gatt);
    }

    public void writeCharacteristic(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt,
            final BluetoothGattCharacteristic bleCharacteristic, byte[] values) {

        // The subscription is kept in clientSubscriptions so haltOperation cancels a pending
        // write; success calls the onCharacteristicWrite hook and any error goes to
        // handleThrowable.
        clientSubscriptions.add(writeRxCharacteristic(bluetoothDevice, gatt, bleCharacteristic, values)
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] writtenValue) {
                        // RxAndroidBle reports failure through the error path, so success is
                        // always passed on with status 0.
                        BluetoothController.this
                                .onCharacteristicWrite(bluetoothDevice, gatt, bleCharacteristic, 0);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        BluetoothController.this.handleThrowable(throwable);
                    }
                }));
    }

    /**
     * Stops the current operation and clears its subscriptions
     */
    public void haltOperation() {
        // Completing the subject stops the connection stream in connectRxGatt before the
        // subscriptions are cleared; the state is INACTIVE by the time the listener is called.
        disconnectSubject.onComplete();
        setState(ControllerState.INACTIVE);
        BelnovelLog.i("haltOperation  INACTIVE");
        // clear() disposes every held subscription, including the one keeping the connection open.
        if (!clientSubscriptions.isDisposed()) {
            clientSubscriptions.clear();
        }

    }

    public void handleSuccess(BluetoothPeripheral controller, List<Record> records) {
        // An empty or null result is a failure only when operation() is READ and the peripheral is
        // not a GlucoseMeter; for example a READ controller for any other type with zero records
        // reports NoReading instead of success.
        if ((records == null || records.isEmpty()) && operation() == ControllerMode.READ
                &&
                controller.getType() != Peripheral.PeripheralType.GlucoseMeter) {
            handleError(BluetoothError.NoReading);
            return;
        }
        // Halting first closes the link and stops further notifications before the listener sees
        // the result.
        haltOperation();
        if (bluetoothControllerListener != null) {
            // The unmodifiable wrapper is a view over the list passed in, so the listener cannot
            // change it but still sees later changes made to that list.
            records = Collections.unmodifiableList(records);
            bluetoothControllerListener.onSuccess(this, records);
        }
        // Runs even with no listener, so receivers and the timeout are always released on success.
        cleanup();
    }

    public void handleError(BluetoothError bluetoothError) {
        // Wraps the code in BelnovelBluetoothError so it comes out unchanged in handleThrowable's
        // third branch.
        handleThrowable(new BelnovelBluetoothError(bluetoothError));
    }

    public void handleThrowable(Throwable throwable) {
        // Every error path first closes the connection and cancels subscriptions, whatever error
        // type follows.
        haltOperation();
        BluetoothError btError = null;
        // Both the RxAndroidBle callback timeout and a plain TimeoutException, such as one from a
        // connection Timeout, become ConnectionTimeout.
        if (throwable instanceof BleGattCallbackTimeoutException || throwable instanceof TimeoutException) {
            btError = BluetoothError.ConnectionTimeout;
        } else if (throwable instanceof BluetoothStateException) {
            BluetoothStateException bluetoothStateException = (BluetoothStateException) throwable;
            // Location permission or location-off states map to InvalidPermissions, and Bluetooth
            // off or missing map to BluetoothTurnedOff; any other state leaves btError null, so
            // the listener is not called but cleanup still runs.
            switch (bluetoothStateException.getState()) {
                case LOCATION_PERMISSIONS_NEEDED:
                case LOCATION_OFF:
                    btError = BluetoothError.InvalidPermissions;
                    break;
                case BLUETOOTH_OFF:
                case BLUETOOTH_NOT_AVAILABLE:
                    btError = BluetoothError.BluetoothTurnedOff;
                    break;
                default:
                    break;
            }
        } else if (throwable instanceof BelnovelBluetoothError) {
            // Errors this controller raised itself, such as Cancelled, PairingFailure or
            // NoReading, carry their own code, which is passed through.
            BelnovelBluetoothError belnovelError = (BelnovelBluetoothError) throwable;
            btError = belnovelError.getError();
            BelnovelLog.w(belnovelError.getError().getMessage());
        } else {
            // Any other throwable, including GATT status errors, is reported as
            // CommunicationFailure and logged with its stack.
            btError = BluetoothError.CommunicationFailure;
            BelnovelLog.e(throwable,throwable.getMessage());
        }

        // Both checks are needed: a null code means an unmapped state, and a null listener means
        // an outcome was already reported or none was set.
        if (btError != null && bluetoothControllerListener != null) {
            bluetoothControllerListener.onFail(this, btError);
        }
        // After this the listener is null, so errors raised by later callbacks of the same session
        // are dropped.
        cleanup();
    }

    /**
     * Answers the system pairing request without user input, using the PIN from
     * bluetoothPeripheral. The variant is only logged, and Integer.MIN_VALUE marks a missing
     * extra.
     */
    private void pairingRequestHandler(Intent intent) {
        BelnovelLog
                .d("PairReceiver, ACTION_PAIRING_REQUEST: pairing variant is "
                        + intent.getIntExtra(
                                "android.bluetooth.device.extra.PAIRING_VARIANT",
                                Integer.MIN_VALUE));
        BluetoothDevice device = (BluetoothDevice) intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The peripheral's PIN string is encoded as UTF-8 bytes, the form BluetoothDevice.setPin
        // takes.
        byte[] pin = getBluetoothPeripheral().getPinString()
                .getBytes(
                        StandardCharsets.UTF_8);
        BelnovelLog.d("Try to set the PIN");
        // Supplies the PIN and confirms the pairing so the request can complete without a prompt.
        device.setPin(pin);
        device.setPairingConfirmation(true);
        try {
            // cancelPairingUserInput is not in the public SDK, so it is looked up by reflection;
            // if it is missing or fails, the error is only logged and pairing continues.
            Method m = device.getClass().getMethod("cancelPairingUserInput");
            m.invoke(device);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            BelnovelLog.e(e);
        }
    }

    /**
     * Entry point for broadcasts delivered to RxBondReceiver, which passes in the device and
     * connection it was built with; the connection is null for a receiver made by
     * registerCommonFilters.
     */
    public void handlePairReceiver(RxBleDevice bluetoothDevice, RxBleConnection gatt, String action,
            Intent intent) {
        BelnovelLog.d("PairReceiver received: " + action);

        switch (action) {
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // Integer.MIN_VALUE stands in for a missing extra and matches none of the cases
                // below.
                int bondState = intent
                        .getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                int previousBondState = intent
                        .getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
                BelnovelLog
                        .d("PairReceiver, ACTION_BOND_STATE_CHANGED: bondState: " + bondState
                                + " previousBondState: " + previousBondState);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        // Only a fall from BONDING back to NONE counts as a failed pairing; a NONE
                        // broadcast from any other previous state is ignored.
                        if (previousBondState == android.bluetooth.BluetoothDevice.BOND_BONDING) {
                            handleError(BluetoothError.PairingFailure);
                            BelnovelLog.d("BOND_STATE reverted.");
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        BelnovelLog.d("Bonded: now connecting");
                        // The state changes before the hook so code reacting to later broadcasts
                        // sees that bonding succeeded.
                        setState(ControllerState.CONNECTING_BONDED);
                        onPeripheralBonded(bluetoothDevice, gatt);
                        break;
                }
                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                // Registered by registerCommonFilters; registerBondReceiver's receiver listens
                // only for bond state changes.
                pairingRequestHandler(intent);
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                // A disconnect while still connecting is treated as a pairing failure.
                if (getState() == ControllerState.CONNECTING) {
                    handleError(BluetoothError.PairingFailure);
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any current receiver with one bound to this connection, so onPeripheralBonded later
     * gets a usable connection.
     */
    private void registerBondReceiver(RxBleDevice bluetoothDevice, RxBleConnection gatt) {
        try {
            // Unregistering the old instance also drops the pairing and ACL filters from
            // registerCommonFilters, leaving only the bond-state filter registered below.
            BelnovelMobile.getApplicationContext().unregisterReceiver(belnovelPairReceiver);
        } catch (IllegalArgumentException e) {
            BelnovelLog.i("belnovelPairReceiver not registered. OK.");
        }
        belnovelPairReceiver = new RxBondReceiver(this, bluetoothDevice, gatt);
        BelnovelMobile.getApplicationContext()
                .registerReceiver(belnovelPairReceiver,
                                  new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * The receiver is registered before createBond so the first BOND_BONDING and BOND_BONDED
     * broadcasts are not missed.
     */
    public void createBond(RxBleDevice bluetoothDevice, RxBleConnection gatt) {
        registerBondReceiver(bluetoothDevice, gatt);
        bluetoothDevice.getBluetoothDevice().createBond();
    }

    /**
     * Blocking lookup of a characteristic on the connection; the service argument does not narrow
     * the search.
     */
    public BluetoothGattCharacteristic findCharacteristic(RxBleConnection gatt,
            String serviceUUID, String characteristicUUID) {

        UUID uuid;
        // A four-character key such as "2A2B" goes through getParcelUUIDfrom16BitCode; any other
        // length goes to UUID.fromString, which throws IllegalArgumentException for a malformed
        // string.
        if (characteristicUUID.length() == 4) {
            uuid = CompatBluetoothUuid.getParcelUUIDfrom16BitCode(characteristicUUID).getUuid();
        } else {
            uuid = UUID.fromString(characteristicUUID);
        }

        // blockingFirst waits on the calling thread for the lookup and throws if it fails, so this
        // must not be called on the main thread.
        return findRxCharacteristic(gatt, uuid).blockingFirst();
    }

    /**
     * Example: fullKey "0000180a-0000-1000-8000-00805f9b34fb" with testKey "180A" takes characters
     * four to seven, "180a", and matches ignoring case. A 36-character key must equal the whole
     * string, and any other length returns false.
     */
    public boolean compareUuid(String fullKey, String testKey) {
        boolean result = false;
        switch (testKey.length()) {
            case 4:
                String shortKey = fullKey.substring(4, 8);
                result = shortKey.equalsIgnoreCase(testKey);
                break;
            case 36:
                result = fullKey.equalsIgnoreCase(testKey);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Watches the device's connection state for the rest of the session; the subscription is in
     * clientSubscriptions so haltOperation stops it.
     */
    public void registerForDisconnect(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt){
        clientSubscriptions
                .add(bluetoothDevice.observeConnectionStateChanges().subscribe(new Consumer<RxBleConnection.RxBleConnectionState>() {
                    @Override
                    public void accept(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                        // Only DISCONNECTED matters; connecting and connected transitions are
                        // ignored.
                        if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                            onGattDisconnected(bluetoothDevice, gatt, 0);
                            // The hook runs first, then the emission ends the matching connection
                            // stream in connectRxGatt through takeUntil.
                            disconnectSubject.onNext(gatt);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }));
    }

    /**
     * Membership depends on the client's set of bonded RxBleDevice objects matching this device.
     */
    public boolean existsInBondedList(RxBleDevice bluetoothDevice) {
        return client.getBondedDevices().contains(bluetoothDevice);
    }

    /**
     * Removes the system bond through the hidden BluetoothDevice.removeBond method, called by
     * reflection.
     */
    public boolean removeBond(RxBleDevice bluetoothDevice) {
        if (existsInBondedList(bluetoothDevice)) {
            try {
                // Class.forName on the canonical name resolves BluetoothDevice itself; any
                // reflective or runtime failure is caught and only logged.
                Class
                        .forName(BluetoothDevice.class.getCanonicalName())
                        .getMethod("removeBond")
                        .invoke(bluetoothDevice.getBluetoothDevice());
                BelnovelLog.i("Cleared Pairing for " + bluetoothDevice.getMacAddress());
            } catch (Throwable th) {
                BelnovelLog.e("Error un-pairing", th);
            }
            // True means the device was listed as bonded, not that the reflective removal
            // succeeded.
            return true;
        }
        BelnovelLog.i("Unpair: no peripheral found for " + bluetoothDevice.getMacAddress());
        return false;
    }

    /**
     * Each subscription waits delayBeforeCallingDiscoverSevicesInMs before discovery starts, and
     * logs every discovered service UUID.
     */
    public Observable<RxBleDeviceServices> discoverRxServices(
            final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt){
        // retry(2) resubscribes up to twice, so discovery is attempted at most three times, each
        // after the same delay, before the error reaches the subscriber.
        return gatt.discoverServices()
                .delaySubscription(delayBeforeCallingDiscoverSevicesInMs,
                                   TimeUnit.MILLISECONDS).retry(2L)
                .toObservable()
                .doOnNext(new Consumer<RxBleDeviceServices>() {
                    @Override
                    public void accept(
                            RxBleDeviceServices rxBleDeviceServices) {
                        BelnovelLog.i("On services discovered");
                        for (BluetoothGattService service : rxBleDeviceServices
                                .getBluetoothGattServices()) {
                            BelnovelLog.d(service.getUuid().toString());
                        }
                    }
                });
    }

    /**
     * Opens the connection with a timeout in seconds from the peripheral, ends when
     * disconnectSubject emits, and delays each attempt by delayBeforeCallingConnectGatt
     * milliseconds.
     */
    public Observable<RxBleConnection> connectRxGatt(RxBleDevice bluetoothDevice,
            boolean autoConnect) {
        // Errors that still reach the subscriber after the status mapping below are resubscribed
        // up to numberOfGattConnectRetriesAllowed times; with the default of 1, a failing connect
        // is attempted twice before the error reaches belnovelConnectGatt.
        return bluetoothDevice.establishConnection(autoConnect,
                new Timeout(bluetoothPeripheral.getConnectionTimeoutInterval(),
                        TimeUnit.SECONDS))
                .takeUntil(disconnectSubject)
                .delaySubscription(delayBeforeCallingConnectGatt, TimeUnit.MILLISECONDS)
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends RxBleConnection>>() {
                    @Override
                    public ObservableSource<? extends RxBleConnection> apply(Throwable throwable) {
                        // The status stays -1 for errors that carry none, which always falls to
                        // the default case and is passed on.
                        int status = -1;
                        if (throwable instanceof BleGattException) {
                            status = ((BleGattException) throwable).getStatus();
                        } else if (throwable instanceof BleDisconnectedException) {
                            status = ((BleDisconnectedException) throwable).state;
                        }
                        // Statuses 19 and 8 are turned into an empty stream, so the connection
                        // just completes: no retry, no onGattConnected and no handleThrowable, and
                        // the listener hears nothing from this path.
                        switch (status) {
                            case 19:
                                return Observable.empty();
                            case 8:
                                return Observable.empty();
                            default:
                                return Observable.error(throwable);
                        }
                    }
                })
                .retry(numberOfGattConnectRetriesAllowed)
                .doOnNext(new Consumer<RxBleConnection>() {
            @Override
            public void accept(RxBleConnection rxBleConnection) {
                // Each emitted connection gets its own disconnect watcher, added to
                // clientSubscriptions.
                registerForDisconnect(bluetoothDevice, rxBleConnection);
            }
        });
    }

    /**
     * Starts the connection and keeps its subscription in clientSubscriptions, so clearing that
     * composite closes the link.
     */
    public void belnovelConnectGatt(final RxBleDevice bluetoothDevice,
            final boolean autoConnect) {
        clientSubscriptions.add(connectRxGatt(bluetoothDevice, autoConnect).subscribe(
                new Consumer<RxBleConnection>() {
                @Override
                public void accept(RxBleConnection rxBleConnection) {
                    BelnovelLog.i(
                            "On gatt connected " + bluetoothDevice.getMacAddress());
                    onGattConnected(bluetoothDevice, rxBleConnection, 0);
                }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Reporting comes first, so the listener is notified and the controller
                        // cleaned up before the extra error log.
                        handleThrowable(throwable);
                        BelnovelLog.e(new Exception(throwable));
                    }
                }));
    }

    /**
     * Sets DISCOVERING_SERVICES, then calls onServicesDiscovered with status 0 on success or
     * handleThrowable on failure.
     */
    public void discoverServices(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt) {
        setState(ControllerState.DISCOVERING_SERVICES);
        clientSubscriptions
                .add(discoverRxServices(bluetoothDevice, gatt).subscribe(
                        new Consumer<RxBleDeviceServices>() {
                            @Override
                            public void accept(RxBleDeviceServices rxBleDeviceServices) {
                                BluetoothController.this.onServicesDiscovered(bluetoothDevice,
                                        gatt, 0);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                BluetoothController.this.handleThrowable(throwable);
                            }
                        }));

    }

    /**
     * Same as the String form, using the characteristic's UUID as the log label.
     */
    public Observable<byte[]> getNotificationFromObservable(RxBleDevice bluetoothDevice,
            RxBleConnection gatt,
            BluetoothGattCharacteristic characteristic, Observable<byte[]> characteristicChanged) {
        return getNotificationFromObservable(bluetoothDevice, gatt, characteristic.getUuid().toString(), characteristicChanged);
    }

    /**
     * Adds only logging: each value passes through unchanged, and a null label just skips the log
     * lines.
     */
    public Observable<byte[]> getNotificationFromObservable(RxBleDevice bluetoothDevice,
            RxBleConnection gatt,
            String characteristicUUID, Observable<byte[]> characteristicChanged) {
        return characteristicChanged.doOnNext(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] bytes) {
                if (characteristicUUID != null) {
                    BelnovelLog.i("On characterisitic changed " + characteristicUUID);
                    BelnovelLog.d(bytes);
                }
            }
        });
    }

    /**
     * Looks up the characteristic by string and chains to the characteristic form; a failed lookup
     * errors the returned stream before any indication is set up.
     */
    public Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt, final String characteristicUUID) {
        return  findRxCharacteristic(gatt,
                CompatBluetoothUuid.getUUIDfromString(characteristicUUID))
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                        return setupRxIndication(bluetoothDevice, gatt, bluetoothGattCharacteristic);
                    }
                });
    }

    /**
     * Notification counterpart of the lookup above, with the same error behaviour when the
     * characteristic is missing.
     */
    public Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt, final String characteristicUUID){

        return findRxCharacteristic(gatt,
                CompatBluetoothUuid.getUUIDfromString(characteristicUUID))
                .flatMap(new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                    @Override
                    public Observable<Observable<byte[]>> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                        return setupRxNotification(bluetoothDevice, gatt, bluetoothGattCharacteristic);
                    }
                });
    }

    /**
     * Sets up notifications in compat mode and writes the client characteristic configuration
     * descriptor to enable them.
     *
     * @return Observable
     */
    public Observable<Observable<byte[]>> setupRxNotificationCompat(
            final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt, final UUID characteristicUUID
    ){
        // The outer stream emits one inner stream per setup after a 500 ms delay; the descriptor
        // write runs only when that inner stream is subscribed, and its values come from the
        // notifications.
        return findRxCharacteristic(gatt, characteristicUUID)
                .flatMap(
                        new Function<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                            @Override
                            public Observable<Observable<byte[]>> apply(
                                    final BluetoothGattCharacteristic characteristic
                            ) {
                                // RxAndroidBle's COMPAT mode does not write the client
                                // characteristic configuration descriptor itself, which is why the
                                // write is merged in below.
                                return gatt
                                        .setupNotification(characteristic,
                                                           NotificationSetupMode.COMPAT)
                                        .delay(500L,
                                               TimeUnit.MILLISECONDS).map(
                                                new Function<Observable<byte[]>, Observable<byte[]>>() {
                                                    @Override
                                                    public Observable<byte[]> apply(
                                                            Observable<byte[]> stringObservable
                                                    ) {
                                                        // The merged Completable adds no values; if the
                                                        // descriptor write fails, the merged stream fails
                                                        // with that error.
                                                        return getNotificationFromObservable(bluetoothDevice,
                                                                                             gatt,
                                                                                             characteristicUUID.toString(),
                                                                                             stringObservable)
                                                                .mergeWith(
                                                                        writeRxDescriptor(
                                                                                bluetoothDevice,
                                                                                gatt,
                                                                                characteristic
                                                                                        .getDescriptor(
                                                                                                CompatBluetoothUuid
                                                                                                        .getUUIDfromString("2902")),
                                                                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                                                        ));
                                                    }
                                                }
                                        );
                            }
                        }
                );

    }

    /**
     * Same shape as setupRxNotificationCompat for a given characteristic, but writes the
     * indication-enable value to the descriptor.
     */
    public Observable<Observable<byte[]>> setupRxIndicationCompat(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic){
        return  gatt.setupNotification(characteristic,
                            NotificationSetupMode.COMPAT)
                .delay(500L,
                        TimeUnit.MILLISECONDS).map(
                        new Function<Observable<byte[]>, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> apply(
                                    Observable<byte[]> stringObservable
                            ) {
                                return getNotificationFromObservable(bluetoothDevice,
                                        gatt,
                                        characteristic,
                                        stringObservable)
                                        .mergeWith(
                                                writeRxDescriptor(
                                                        bluetoothDevice,
                                                        gatt,
                                                        characteristic
                                                                .getDescriptor(
                                                                        CompatBluetoothUuid
                                                                                .getUUIDfromString("2902")),
                                                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                                ));
                            }
                        }
                );
    }

    /**
     * Lets RxAndroidBle write the descriptor in its default mode, then wraps each inner stream
     * with logging; the log line runs once setup emits.
     */
    public Observable<Observable<byte[]>> setupRxIndication(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        return gatt.setupIndication(characteristic).map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(
                            Observable<byte[]> stringObservable
                    ) {
                        return getNotificationFromObservable(bluetoothDevice,
                                gatt,
                                characteristic,
                                stringObservable);
                    }
                }).doOnNext(new Consumer<Observable<byte[]>>() {
                    @Override
                    public void accept(
                            Observable<byte[]> observable) {
                        BelnovelLog.i("Set up indications for " + characteristic.getUuid().toString());
                    }
                });
    }

    /**
     * Notification counterpart of the method above, using setupNotification in default mode.
     */
    public Observable<Observable<byte[]>> setupRxNotification(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic){

        return gatt.setupNotification(characteristic).map(new Function<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(
                            Observable<byte[]> stringObservable
                    ) {
                        return getNotificationFromObservable(bluetoothDevice,
                                gatt,
                                characteristic,
                                stringObservable);
                    }
                }).doOnNext(new Consumer<Observable<byte[]>>() {
                    @Override
                    public void accept(
                            Observable<byte[]> observable) {
                        BelnovelLog.i("Set up notifications for " + characteristic.getUuid().toString());
                    }
                });
    }

    /**
     * One-shot read turned into an Observable so it can be returned from doRxCharacteristicAction
     * alongside the notification branches.
     */
    public Observable<byte[]> readRxCharacteristic(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt,
            final BluetoothGattCharacteristic characteristic) {
        return gatt.readCharacteristic(characteristic)
                .toObservable()
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        BelnovelLog.i("On characterisitic read " + characteristic.getUuid().toString());
                        BelnovelLog.d(bytes);
                    }
                });
    }

    /**
     * Reads by UUID as a Single, leaving RxAndroidBle to find the characteristic; it errors if the
     * characteristic is missing.
     */
    public Single<byte[]> readRxCharacteristic(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt,
            final UUID characteristic) {
        return gatt.readCharacteristic(characteristic).doOnSuccess(
            new Consumer<byte[]>() {
                @Override
                public void accept(byte[] bytes) {
                    BelnovelLog.i("On characterisitic read " + characteristic.toString());
                    BelnovelLog.d(bytes);
                }
            });
    }

    /**
     * Writes by UUID; the Single succeeds with the bytes reported as written.
     */
    public Single<byte[]> writeRxCharacteristic(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt,
            final UUID characteristic, final byte[] bytes) {
        return gatt.writeCharacteristic(characteristic, bytes).doOnSuccess(
            new Consumer<byte[]>() {
                @Override
                public void accept(byte[] writtenValue) {
                    BelnovelLog.i("On characterisitic write " + characteristic);
                    BelnovelLog.d(writtenValue);
                }
            });
    }

    /**
     * Writes by a string key converted by getUUIDfromString, returned as a one-item Observable for
     * chaining.
     */
    public Observable<byte[]> writeRxCharacteristic(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt,
            final String characteristicUUID, final byte[] bytes) {

        return (gatt.writeCharacteristic(CompatBluetoothUuid.getUUIDfromString(characteristicUUID), bytes))
                .toObservable()
                .doOnNext(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] writtenValue) {
                BelnovelLog.i("On characterisitic write " + characteristicUUID);
                BelnovelLog.d(writtenValue);
            }
        });
    }


    /**
     * Write used by writeCharacteristic and writeBluetoothSIGTime; a single success emits the
     * written bytes once.
     */
    public Observable<byte[]> writeRxCharacteristic(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt,
            final BluetoothGattCharacteristic characteristic, final byte[] bytes) {

        return (gatt.writeCharacteristic(characteristic, bytes))
                .toObservable()
                .doOnNext(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] writtenValue) {
                        BelnovelLog.i("On characterisitic write " + characteristic.getUuid().toString());
                        BelnovelLog.d(writtenValue);
                    }
                });
    }

    /**
     * Finds the characteristic with the short code "2A2B" and writes the current time from
     * BLEStandard.CurrentTimeService to it; the lookup error passes through if the device lacks
     * it.
     */
    public Observable<byte[]> writeBluetoothSIGTime(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt) {
        return (findRxCharacteristic(gatt, CompatBluetoothUuid
                .getUUIDfrom16BitCode("2A2B"))).flatMap(
                new Function<BluetoothGattCharacteristic, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> apply(
                            BluetoothGattCharacteristic characteristic
                    ) {
                        return writeRxCharacteristic(bluetoothDevice, gatt, characteristic,
                                BLEStandard.CurrentTimeService.getCurrentTime());
                    }
                });
    }

    /**
     * Subscribes to the action that matches the properties of the passed characteristic,
     * e.g. to initiate notifications
     *
     * @param bluetoothDevice the RxBleDevice to communicate with
     * @param gatt            the RxBleConnection to communicate over
     * @param characteristic  the characteristic to perform the action with
     */
    public void writeClientCharacteristicConfigurationDescriptorProperty(
            final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt,
            final BluetoothGattCharacteristic characteristic) {
        // Values are discarded; holding the subscription in clientSubscriptions is what keeps
        // notifications or indications active until haltOperation.
        clientSubscriptions
                .add(doRxCharacteristicAction(bluetoothDevice, gatt, characteristic)
                        .subscribe());
    }

    /**
     * Logs the descriptor UUID and bytes only after the write completes; an error skips the log.
     */
    public Completable writeRxDescriptor(RxBleDevice bluetoothDevice, RxBleConnection gatt,
            final BluetoothGattDescriptor descriptor, final byte[] bytes) {

        return gatt.writeDescriptor(descriptor, bytes)
                .doOnComplete(new Action() {
            @Override
            public void run() {
                BelnovelLog.i("On Descriptor Write " + descriptor.getUuid().toString());
                BelnovelLog.d(bytes);
            }
        });
    }

    /**
     * Performs an action on the characteristic that corresponds to the characteristic's property
     * support
     *
     * @param bluetoothDevice the bluetoothDevice to communicate with
     * @param characteristic  the characteristic to perform an action with
     */
    public Observable<byte[]> doRxCharacteristicAction(RxBleDevice bluetoothDevice,
            RxBleConnection gatt,
            BluetoothGattCharacteristic characteristic) {

        // Property bits are checked in a fixed order, read, then notify, then indicate, and only
        // the first match is used.
        final int charaProp = characteristic.getProperties();
        // LISTENING is set before the properties are checked, so it is set even when the result is
        // the error below.
        setState(ControllerState.LISTENING);

        // Example: properties READ with NOTIFY, 0x02 | 0x10, take this branch, so the value is
        // read once and notifications are never enabled.
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            return readRxCharacteristic(bluetoothDevice, gatt, characteristic);
        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            // flatMap flattens the setup stream, so the caller gets notification bytes directly.
            return setupRxNotification(bluetoothDevice, gatt, characteristic).flatMap(
                    new Function<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> apply(Observable<byte[]> notificationObservable) {
                            return notificationObservable;
                        }
            });
        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            return setupRxIndication(bluetoothDevice, gatt, characteristic).flatMap(
                    new Function<Observable<byte[]>, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> apply(Observable<byte[]> indicationObservable) {
                            return indicationObservable;
                        }
            });

        }

        // Reached when none of the three bits is set, for example a write-only characteristic.
        return Observable.error(new Throwable("Characteristic does not have valid properties"));

    }

    /**
     * Single lookup as an Observable; it errors when the connection's services lack the
     * characteristic.
     */
    public Observable<BluetoothGattCharacteristic> findRxCharacteristic(
            final RxBleConnection gatt,
            final UUID characteristic) {
        return gatt.getCharacteristic(characteristic).toObservable();
    }

    /**
     * Treats the key as a 16-bit code, reads the characteristic once, and turns the bytes into a
     * String with ByteUtil.bytesToString.
     */
    public Observable<String> readRxCharacteristicFromStringUUID(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt, final String characteristic) {
        return findRxCharacteristic(gatt, CompatBluetoothUuid.getUUIDfrom16BitCode(characteristic))
                .flatMap(new Function<BluetoothGattCharacteristic, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                        return readRxCharacteristic(bluetoothDevice, gatt,
                                bluetoothGattCharacteristic);
                    }
                })
                .map(new Function<byte[], String>() {
                    @Override
                    public String apply(byte[] bytes) {
                        return ByteUtil.bytesToString(bytes);
                    }
                });
    }

    /**
     * Zips four reads into one Single: serial number, manufacturer name, model number and firmware
     * revision. If any read fails or emits nothing, firstOrError makes the whole Single fail.
     */
    public Single<Map<String, String>> readDeviceInfo(final RxBleDevice bluetoothDevice,
            final RxBleConnection gatt) {
        return Single.zip(readRxCharacteristicFromStringUUID(bluetoothDevice, gatt,
                "2A25").firstOrError(),
                readRxCharacteristicFromStringUUID(bluetoothDevice, gatt,
                        "2A29").firstOrError(),
                readRxCharacteristicFromStringUUID(bluetoothDevice, gatt,
                        "2A24").firstOrError(),
                readRxCharacteristicFromStringUUID(bluetoothDevice, gatt,
                        "2A26").firstOrError(),
                new Function4<String, String, String, String, Map<String, String>>() {
                    @Override
                    public Map<String, String> apply(String serialNumber, String manufacturerName,
                            String modelNumber,
                            String firmwareRevision) throws Exception {
                        // Keys are the short codes that were read, not readable names, so callers
                        // look values up by code.
                        Map<String, String> deviceInfo = new HashMap<>();
                        deviceInfo.put("2A25", serialNumber);
                        deviceInfo.put("2A29", manufacturerName);
                        deviceInfo.put("2A24", modelNumber);
                        deviceInfo.put("2A26", firmwareRevision);

                        return deviceInfo;
                    }
                });
    }

    /**
     * Each action gets its own registration of the same receiver instance, which is made here
     * when the controller has none yet.
     */
    public void registerCommonFilters() {
        // Reuses a receiver from registerBondReceiver if one exists; otherwise one is made without
        // a connection, so broadcasts it handles get a null gatt.
        if (belnovelPairReceiver == null) {
            belnovelPairReceiver = new RxBondReceiver(this, bluetoothDevice, null);
        }
        // Each action is registered separately with the same receiver, so one unregisterReceiver
        // call in cleanup removes all four.
        BelnovelMobile.getApplicationContext()
                .registerReceiver(belnovelPairReceiver,
                                  new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
        BelnovelMobile.getApplicationContext()
                .registerReceiver(belnovelPairReceiver,
                                  new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        BelnovelMobile.getApplicationContext()
                .registerReceiver(belnovelPairReceiver,
                                  new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        BelnovelMobile.getApplicationContext()
                .registerReceiver(belnovelPairReceiver,
                                  new IntentFilter(
                                          BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
    }

    /**
     * Completing the subject ends the connection stream without clearing subscriptions or changing
     * state; a PublishSubject delivers nothing after completion, so later disconnect signals go
     * nowhere.
     */
    public void triggerDisconnect() {
        BelnovelLog.i("Disconnecting");
        disconnectSubject.onComplete();
    }

    /**
     * Does nothing unless a subclass returns false from supportsPersistentBondInformation; a null
     * device is tolerated after the log line.
     */
    public void removeUnsupportedPersistentBondInformation(RxBleDevice bluetoothDevice) {
        if (!supportsPersistentBondInformation()) {
            BelnovelLog.i("Removing bond....");
            if (bluetoothDevice == null) {
                return;
            }
            removeBond(bluetoothDevice);
        }
    }

    /**
     * The controller sets five of these states itself: INACTIVE, CONNECTING, CONNECTING_BONDED,
     * DISCOVERING_SERVICES and LISTENING.
     */
    public enum ControllerState {
        INACTIVE,
        WAITING,
        SCANNING,
        CONNECTING,
        CONNECTING_BONDED,
        DISCOVERING_SERVICES,
        DISCOVERING_CHARACTERISTICS,
        LISTENING,
        READING,
        RETRYING
    }

    /**
     * READ makes an empty result a NoReading failure in handleSuccess, except for glucose meters.
     */
    public enum ControllerMode {
        SCAN,
        READ
    }
}
