package com.belnovel.mobile.ble;

import androidx.annotation.VisibleForTesting;

import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

/**
 * The PassiveBluetoothManager is singleton that contains logic for interacting with the {@link BackgroundBluetoothDelegate}
 * to facilitate background and foreground scan operations via the {@link IBelnovelBluetoothManager} ({@link BelnovelBluetoothManager}).
 * <p>
 * It should be noted that, in order to use this class to set a passive list of peripherals, the {@link Session} class
 * MUST be initialized
 *
 * @see BluetoothPeripheral
 * @see NotificationParams
 * @see BluetoothListener
 */
public final class PassiveBluetoothManager {

    /**
     * This field is lazily created by getInstance. The public constructors can build further
     * instances that do not replace it.
     */
    public static PassiveBluetoothManager INSTANCE;
    /**
     * The listener is held weakly, so the manager does not keep an Activity alive. Once it is
     * collected, every callback silently becomes a no-op.
     */
    public WeakReference<BluetoothListener> listenerRef;
    public BackgroundBluetoothDelegate bluetoothDelegate;

    /**
     * Retrieves the instance of the {@link PassiveBluetoothManager}
     *
     * @return The instance of the PassiveBluetoothManager
     */
    public synchronized static PassiveBluetoothManager getInstance() {
        // The lazy creation is guarded by the synchronized method, so concurrent first calls
        // create one instance.
        if (INSTANCE == null) {
            INSTANCE = new PassiveBluetoothManager();
        }
        return INSTANCE;
    }

    @VisibleForTesting
    public PassiveBluetoothManager(Session session, IBelnovelBluetoothManager bluetoothManager){
        // Starts with an empty reference so callbacks before setBluetoothListener need no null
        // check on the reference itself.
        listenerRef = new WeakReference<>(null);
        bluetoothDelegate = new BackgroundBluetoothDelegate(this, bluetoothManager, session);
    }

    /**
     * Gets the current {@link NotificationParams}
     *
     * @return the current {@link NotificationParams}
     */
    public NotificationParams getNotificationParams() {
        return bluetoothDelegate.getNotificationParams();
    }

    /**
     * Retrieves the most recently set {@link Set} of {@link BluetoothPeripheral}s to be scanned for in the background
     *
     * @return {@link Set} of passive peripherals
     */
    public Set<BluetoothPeripheral> getPassivePeripherals() {
        return bluetoothDelegate.getPeripherals();
    }

    /**
     * Callback to {@link BluetoothListener} implementing object informing when a {@link BluetoothPeripheral} is
     * discovered in the background
     *
     * @param peripheral discovered
     */
    public void onPeripheralScanned(BluetoothPeripheral peripheral) {
        // The reference is read once into a local, because the referent may be cleared between a
        // second get and the call.
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onPeripheralDiscovered(peripheral);
        }
    }

    /**
     * Callback to {@link BluetoothListener} implementing object informing when an exception occurs while trying to capture Records.
     *
     * @param peripheral that failed
     * @param error      that occurred
     */
    public void onReadFailed(BluetoothPeripheral peripheral, BluetoothError error) {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFail(peripheral, error);
        }
    }

    /**
     * Callback to {@link BluetoothListener} implementing object informing when {@link Record}s have been successfully retrieved from a peripheral.
     *
     * @param peripheral is the peripheral that captured the records
     * @param records    {@link List} of records captured
     */
    public void onRecordsCaptured(BluetoothPeripheral peripheral, List<Record> records) {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSuccess(peripheral, records);
        }
    }

    /**
     * Callback to {@link BluetoothListener} inplementing object informing of the scan starting for the {@link Set} of
     * discoverable peripherals
     *
     * @param discoverablePeripherals being scanned for
     */
    public void onScanStarted(Set<BluetoothPeripheral> discoverablePeripherals) {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onBackgroundScanStart(discoverablePeripherals);
        }
    }

    /**
     * Callback to {@link BluetoothListener} informing implementing listener that the scan has stopped
     */
    public void onScanStopped() {
        BluetoothListener listener = listenerRef.get();
        if (listener != null) {
            listener.onBackgroundScanStop();
        }
    }

    /**
     * This method provides an interface to the {@link BackgroundBluetoothDelegate} in order to allow setting
     * the Foreground as active
     */
    public void registerForegroundBluetoothController() {
        bluetoothDelegate.onForegroundScanStart();
    }

    /**
     * Facilitates setting {@link BluetoothListener} in order to receive notification of results from {@link PassiveBluetoothManager}
     *
     * @param listener the listener to be notified
     */
    public void setBluetoothListener(BluetoothListener listener) {
        // Replaces rather than adds. Only one listener receives callbacks at a time, and passing
        // null stops all notifications.
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * The notification params or the params that determine whats displayed in a notification when
     * a Record is found in the background
     *
     * @param notificationParams for displaying when a record is found and results are delivered
     */
    public void setNotificationParams(NotificationParams notificationParams) {
        // The one-argument form always overwrites, while setPassivePeripherals passes false.
        setNotificationParams(notificationParams, true);
    }

    /**
     * Set the {@link Set} of {@link BluetoothPeripheral}s in order to determine which sets to scan for in the background.
     * <p>
     * Unlike the {@link BelnovelBluetoothManager} and the {@link BelnovelBluetoothManager#read(BluetoothPeripheral, String, IBelnovelBluetoothManager.PeripheralReadListener)}
     * method, using the {@link PassiveBluetoothManager} to set a {@link Set} of passive {@link BluetoothPeripheral}s requires that
     * the {@link Session} class is initialized.
     * <p>
     * The currently set notification params are reused.
     *
     * @param passivePeripherals which to be scanned for in the background.
     */
    public void setPassivePeripherals(Set<BluetoothPeripheral> passivePeripherals) {
        // The current params are re-sent with overwrites false, so only the peripheral set
        // effectively changes.
        setPassivePeripherals(passivePeripherals, getNotificationParams());
    }

    /**
     * Sets if the service should prefer foreground service.
     *
     * @param preferForeground whether the foreground service is preferred
     */
    @Deprecated
    public void setPreferForegroundService(boolean preferForeground) {
        bluetoothDelegate.onPreferForegroundChange(preferForeground);
    }

    /**
     * Indicate that scanning should stop in the foreground.
     */
    public void unregisterForegroundBluetoothController() {
        bluetoothDelegate.onForegroundScanStop();
    }

    /**
     * Sets the {@link NotificationParams} describing the manner of notification for when a {@link BluetoothPeripheral} and/or {@link Record}s are captured
     *
     * @param notificationParams the params to be set
     * @param overwrites         passed on to the delegate along with the params
     */
    public void setNotificationParams(NotificationParams notificationParams, boolean overwrites) {
        bluetoothDelegate.onNotificationParamsChange(notificationParams,overwrites);
    }

    /**
     * Sets the passive {@link Set} of {@link BluetoothPeripheral}s to be scanned for in the background
     *
     * @param passivePeripherals which will be scanned for
     * @param params is the description for how notifications are displayed
     *
     */
    public void setPassivePeripherals(Set<BluetoothPeripheral> passivePeripherals, NotificationParams params) {
        // The params go first so the delegate already has them when the peripheral change starts a
        // scan.
        setNotificationParams(params, false);
        bluetoothDelegate.onPeripheralsChanged(passivePeripherals);
    }

    /**
     * Callback from delegate to Listener
     */
    public interface BluetoothListener {
        void onBackgroundScanStart(Set<BluetoothPeripheral> discoverablePeripherals);

        void onBackgroundScanStop();

        void onPeripheralDiscovered(BluetoothPeripheral peripheral);

        void onSuccess(BluetoothPeripheral peripheral, List<Record> records);

        void onFail(BluetoothPeripheral peripheral, BluetoothError error);
    }

    /**
     * The no-argument constructor depends on Session and BelnovelBluetoothManager singletons, so
     * Session must be initialized before getInstance.
     */
    public PassiveBluetoothManager() { this(Session.getInstance(),BelnovelBluetoothManager.getInstance());}


}
