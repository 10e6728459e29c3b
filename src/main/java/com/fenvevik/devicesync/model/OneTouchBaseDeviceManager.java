/*
 * Manages Bluetooth LE glucose meters: it tracks whether the adapter is available, keeps the
 * paired meters as JSON in shared preferences, runs scans, bonds devices and runs meter operations
 * one at a time. Each public request method pushes a Task onto a shared stack and calls
 * executeOperation. executeOperation runs the top task only while no task is IN_PROGRESS, and
 * popStackAndExecuteNext calls it again each time a task finishes or is rejected. Device-info,
 * clock, target-range and glucose-read tasks are handled here; every other task type goes to the
 * subclass's abstract executeOperation overload. Registered listeners receive state changes, scan
 * results and connection events from broadcast receivers set up in the constructor and in pair.
 */
package com.fenvevik.devicesync.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.getkeepsafe.relinker.ReLinker;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.fenvevik.devicesync.analytics.BloodGlucoseSyncManager;
import com.fenvevik.devicesync.analytics2.EventProperty;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTargetType;
import com.fenvevik.devicesync.enumeration.BloodGlucoseTestType;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceManagerState;
import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.enumeration.OneTouchLogLevel;
import com.fenvevik.devicesync.license.LicenseManager;
import com.fenvevik.devicesync.listener.DeviceEventListener;
import com.fenvevik.devicesync.listener.DeviceOperationCallback;
import com.fenvevik.devicesync.listener.OneTouchDeviceManagerListener;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.receiver.BluetoothEventReceiver;
import com.fenvevik.devicesync.scan.ClockOperation;
import com.fenvevik.devicesync.scan.DeviceInfoOperation;
import com.fenvevik.devicesync.scan.DeviceScanner;
import com.fenvevik.devicesync.scan.DeviceScanner2;
import com.fenvevik.devicesync.scan.GattSession;
import com.fenvevik.devicesync.scan.GlucoseCounterOperation;
import com.fenvevik.devicesync.scan.GlucoseRecordOperation;
import com.fenvevik.devicesync.scan.TargetRangeOperation;
import com.fenvevik.devicesync.task.BloodGlucoseReadTask;
import com.fenvevik.devicesync.task.ClockWriteTask;
import com.fenvevik.devicesync.task.DeviceInfoTask;
import com.fenvevik.devicesync.task.Task;
import com.fenvevik.devicesync.task.TaskState;
import com.fenvevik.devicesync.task.TargetRangeWriteTask;
import com.fenvevik.devicesync.util.AnalyticsPrefs;
import com.fenvevik.devicesync.util.AppVersionChecker;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.EnumLabels;
import com.fenvevik.devicesync.util.FeatureToggle;
import com.fenvevik.devicesync.util.TimeFormatter;
import com.fenvevik.devicesync.util.TimeUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Subclasses supply only the handler for task types the built-in switch does not cover. A working
 * instance needs a constructor that takes a Context, because the no-argument constructor leaves
 * the preferences, adapter and state unset.
 */
public abstract class OneTouchBaseDeviceManager {

    /**
     * Serves both as the preferences file name and as the boolean key inside that file.
     */
    public static final String AUTO_CLOCK_SYNC_PREFERENCE = "AUTO_CLOCK_SYNC_PREFERENCE";
    /**
     * Also serves as both file name and key; the value stored under it is a JSON array of paired
     * devices.
     */
    public static final String PAIRED_DEVICES = "PAIRED_DEVICES";

    /**
     * Lower bound that bloodGlucoseValueIsValid accepts for any target write.
     */
    public static final int BLOOD_GLUCOSE_TARGET_MIN = 60;

    /**
     * Upper bound for the same check: a HIGH target of 300 passes and 301 is rejected.
     */
    public static final int BLOOD_GLUCOSE_TARGET_MAX = 300;
    public static final int MAX_EVENT_TAGS_SUPPORTED_ON_METER = 5;
    /**
     * If the counter reports exactly this many records on a meter whose type answers
     * isReflectMeter, the glucose read takes the two-pass path through recordCompletionCallback.
     */
    public static final int REFLECT_DEVICE_MAX_RECORD_COUNT = 750;
    /**
     * Shared Jackson mapper that serializes and parses the paired-device list.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Holds pending and running tasks. The top of the stack runs next, so the newest request goes
     * first. At most one entry is IN_PROGRESS, because executeOperation will not start another
     * while one is.
     */
    public final Stack<Task> mOperationStack = new Stack<>();
    /**
     * addListener keeps this list free of duplicates; each event loop below walks the whole list.
     */
    public final List<OneTouchDeviceManagerListener> mListeners = new ArrayList<>();
    public static Map<String, BluetoothGatt> mPairedDevices;
    /**
     * Null when the platform has no default adapter; serviceIsReady checks for this before any
     * scan or pairing.
     */
    public BluetoothAdapter mBluetoothAdapter;
    public SharedPreferences mAutoClockSyncSharedPreferences;
    public SharedPreferences mPairedDevicesSharedPreferences;
    /**
     * LE scan callback of the most recent scan. It is kept after cancelling, so a later scan can
     * stop it first.
     */
    @Nullable
    public DeviceScanner2 mOneTouchScanCallback;
    /**
     * Worker that collects unpaired devices from the scan; cancelScanForDevices reads its found
     * list when it reports that the scan is complete.
     */
    @Nullable
    public DeviceScanner mDiscoveringWorker;
    // Current state of the device manager
    public OneTouchDeviceManagerState mState;

    public OneTouchBaseDeviceManager() {}

    /**
     * Same as the full constructor with native libraries loaded.
     */
    @VisibleForTesting
    public OneTouchBaseDeviceManager(Context context){
        this(context, true);
    }

    /**
     * Derives the initial state from the hardware and the adapter. It subscribes to adapter on/off
     * broadcasts unless LE is unsupported. It also registers a receiver for bond, ACL and
     * discovery broadcasts that turns matches against the paired list into listener connection
     * events.
     */
    public OneTouchBaseDeviceManager(Context context, boolean loadNativeLibraries) {

        // Preferences and receivers use the application context, so they outlive a shorter-lived
        // context passed in, such as an Activity.
        Context appContext = context.getApplicationContext();
        // Initializes the ThreeTen backport's time-zone data, which must happen before any of its
        // date-time classes are used.
        AndroidThreeTen.init(appContext);
        if (loadNativeLibraries){
            loadNativeLibraries(appContext);
        }

        mAutoClockSyncSharedPreferences = appContext.getSharedPreferences(AUTO_CLOCK_SYNC_PREFERENCE, Context.MODE_PRIVATE);
        mPairedDevicesSharedPreferences = appContext.getSharedPreferences(PAIRED_DEVICES, Context.MODE_PRIVATE);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        PackageManager pm = context.getPackageManager();

        // The state is chosen in order: no adapter or no LE feature gives BLUETOOTH_NOT_SUPPORTED;
        // otherwise the adapter's enabled flag gives READY or BLUETOOTH_OFF.
        if (mBluetoothAdapter == null || !pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mState = OneTouchDeviceManagerState.BLUETOOTH_NOT_SUPPORTED;
        } else if (mBluetoothAdapter.isEnabled()) {
            mState = OneTouchDeviceManagerState.READY;
        } else {
            mState = OneTouchDeviceManagerState.BLUETOOTH_OFF;
        }

        // Without LE support there is no on/off broadcast worth following, so no state receiver is
        // registered.
        if (mState != OneTouchDeviceManagerState.BLUETOOTH_NOT_SUPPORTED) {
            subscribeForBluetoothChanges(appContext);
        }

        // These analytics calls run only when the feature toggle is on; the event handlers below
        // upload events whatever the toggle says.
        if (FeatureToggle.isEnabled()){

            AppVersionChecker.checkAppVersion(context);

            LicenseManager.getInstance(context).getBundleId();
            BloodGlucoseSyncManager.getInstance(context).getBundleId();
            BloodGlucoseSyncManager.getInstance(context).uploadDeviceInfo();
            BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.BLUETOOTH_MANAGER_STATE, EnumLabels.getDeviceManagerStateLabel(mState));

        }

        // One receiver instance is registered four times below, once per action, so it hears bond
        // changes, ACL connect and disconnect, and discovery results.
        BluetoothEventReceiver bluetoothReceiver = new BluetoothEventReceiver();
        bluetoothReceiver.setCallback(new DeviceEventListener() {
            @Override
            public void onScanStopped() {
                BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.METER_DISCONNECTION_TIME, TimeFormatter.currentTimestamp());
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                // Addresses are matched case-insensitively. For each paired match, every listener
                // is told the device connected, and the GATT cache is cleared before each
                // notification.
                for (OneTouchDevice pairedDevice : getPairedDevices()) {
                    if (pairedDevice.getIdentifier().equalsIgnoreCase(device.getAddress())) {
                        for (OneTouchDeviceManagerListener listener : mListeners) {
                            GattSession.getInstance(appContext).clearGattCache();
                            listener.onDeviceConnected(pairedDevice);
                        }
                    }
                }
            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                // For a paired match, a connection-time event is uploaded once per listener, each
                // time before that listener is notified.
                for (OneTouchDevice foundDevice : getPairedDevices()) {
                    if (foundDevice.getIdentifier().equalsIgnoreCase(device.getAddress())) {
                        for(OneTouchDeviceManagerListener listener : mListeners) {
                            BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.METER_CONNECTION_TIME, TimeFormatter.currentTimestamp());
                            listener.onDeviceConnected(foundDevice);
                        }
                    }
                }
            }

            @Override
            public void onDeviceBonded(BluetoothDevice device) {

            }
        });
        appContext.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        appContext.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        appContext.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        appContext.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Replaced on each construction, because the field is static and shared by all instances.
        mPairedDevices = new HashMap<>();
    }

    /**
     * Duplicates are judged by the listener's equals, so a listener added twice is still notified
     * only once.
     */
    public void addListener(OneTouchDeviceManagerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Does nothing unless both scan objects exist, that is, after scanForDevices has run at least
     * once. The references are not cleared, so a later call repeats the stop and the report.
     */
    public void cancelScanForDevices(Context context) {

        if (mOneTouchScanCallback == null || mDiscoveringWorker == null) {
            return;
        }

        // If Bluetooth is off or unsupported, serviceIsReady notifies listeners of that state and
        // nothing is stopped or reported as complete.
        if (serviceIsReady(context.getApplicationContext())) {

            mBluetoothAdapter.stopLeScan(mOneTouchScanCallback);

            mDiscoveringWorker.stop();

            // Listeners receive the devices the worker collected, with null as the second
            // argument.
            for(OneTouchDeviceManagerListener listener : mListeners) {
                listener.onScanComplete(mDiscoveringWorker.getFoundDevices(), null);
            }
        }
    }

    /**
     * Synchronized so that concurrent requests and completions cannot both start the top task.
     * Java monitors are reentrant, so nested calls from popStackAndExecuteNext on the same thread
     * still get in.
     */
    public synchronized void executeOperation() {
        // Example: while task A runs, pushing B only queues it; when A completes,
        // popStackAndExecuteNext removes A and this check then starts B. Peek rather than pop
        // keeps the task on the stack, so serviceIsBusy sees it while it runs.
        if(!mOperationStack.isEmpty() && !serviceIsBusy()){
            Task task = mOperationStack.peek();
            OneTouchDevice device = task.getDevice();
            DeviceOperationCallback completionCallback;
            // An unpaired device fails before the task is marked in progress, and the next task is
            // tried at once.
            if(!isPaired(device)){
                task.getListener().onFailure(OneTouchError.DEVICE_NOT_PAIRED);
                popStackAndExecuteNext(task);
                return;
            }

            // From here on serviceIsBusy blocks other tasks until completionCallback or an
            // explicit pop removes this one.
            task.setState(TaskState.IN_PROGRESS);
            completionCallback = new DeviceOperationCallback() {
                @Override
                public void onComplete() {
                    popStackAndExecuteNext(task);
                }
            };
            // With no context the task is removed without its listener being called.
            Context context = task.getContext();
            if(context == null){
                popStackAndExecuteNext(task);
                return;
            }
            switch (task.getType()){
                case READING_INFO:
                    // Each branch hands completionCallback to its operation; when the operation
                    // completes, the callback pops this task and starts the next.
                    new DeviceInfoOperation(context, new OperationCallback<>(((DeviceInfoTask) task).getListener(), context), device, getAutoClockSync()).execute(completionCallback);
                    break;
                case WRITING_CLOCK:
                    ClockWriteTask clockWriteTask = ((ClockWriteTask) task);
                    // A clock time outside TimeUtil's accepted range fails with INVALID_PARAMETER
                    // without touching the device.
                    if(TimeUtil.isInRange(clockWriteTask.getClockTime())) {
                        new ClockOperation(context, new OperationCallback<>(clockWriteTask.getListener(), context), device, clockWriteTask.getClockTime()).execute(completionCallback);
                    } else {
                        clockWriteTask.getListener().onFailure(OneTouchError.INVALID_PARAMETER);
                        completionCallback.onComplete();
                    }
                    break;
                case WRITING_TARGET_RANGE:
                    TargetRangeWriteTask targetRangeWriteTask = ((TargetRangeWriteTask) task);
                    // First check per target kind: low targets must lie in 60 to 110 and high
                    // targets in 90 to 300, so LOW 50 or HIGH 320 fails here. Returning inside a
                    // case leaves both the switch and the method, after completionCallback has
                    // already moved the queue on.
                    switch (targetRangeWriteTask.getTargetType()){
                        case LOW:
                        case BEFORE_MEAL_LOW:
                        case AFTER_MEAL_LOW:
                            if(targetRangeWriteTask.getValue() < 60 ||
                                    targetRangeWriteTask.getValue() > 110){
                                targetRangeWriteTask.getListener().onFailure(OneTouchError.INVALID_PARAMETER);
                                completionCallback.onComplete();
                                return;
                            }
                            break;
                        case HIGH:
                        case AFTER_MEAL_HIGH:
                        case BEFORE_MEAL_HIGH:
                            if(targetRangeWriteTask.getValue() < 90 ||
                                    targetRangeWriteTask.getValue() > 300){
                                targetRangeWriteTask.getListener().onFailure(OneTouchError.INVALID_PARAMETER);
                                completionCallback.onComplete();
                                return;
                            }
                            break;
                    }

                    // Second check: meters whose type does not answer isReflectMeter accept only
                    // plain LOW and HIGH, and every value must also pass bloodGlucoseValueIsValid.
                    // Example: BEFORE_MEAL_LOW 80 passes the first check but is rejected here on
                    // such a meter, while HIGH 95 passes both checks and is written.
                    if((!device.getType().isReflectMeter()
                            && ((TargetRangeWriteTask) task).getTargetType() != BloodGlucoseTargetType.LOW && ((TargetRangeWriteTask) task).getTargetType() != BloodGlucoseTargetType.HIGH)
                            || !bloodGlucoseValueIsValid(((TargetRangeWriteTask) task).getValue())) {
                        targetRangeWriteTask.getListener().onFailure(OneTouchError.INVALID_PARAMETER);
                        completionCallback.onComplete();
                        break;
                    } else {
                        new TargetRangeOperation(context, new OperationCallback<>(targetRangeWriteTask.getListener(), context), device, targetRangeWriteTask.getTargetType(), targetRangeWriteTask.getValue()).execute(completionCallback);
                    }
                    break;
                // The read runs in two steps: a counter operation first learns how many records
                // the meter holds, then a record operation reads them using that counter result.
                case READING_BLOOD_GLUCOSE:
                    final BloodGlucoseReadTask bloodGlucoseReadTask = ((BloodGlucoseReadTask) task);
                    final CompletionListener<BloodGlucoseRecordResponse> bloodGlucoseRecordCompletionListener = bloodGlucoseReadTask.getListener();
                    // A one-element array lets the anonymous listeners below store the counter
                    // result and read it later. It is filled before recordCompletionCallback can
                    // run.
                    final GlucoseCounterOperation.GlucoseCounterResult[] counterResult = new GlucoseCounterOperation.GlucoseCounterResult[1];

                    // Re-reads the records from the reported anchor; used for Reflect meters at the record limit.
                    final CompletionListener<BloodGlucoseRecordResponse> recordCompletionCallback =
                            new CompletionListener<BloodGlucoseRecordResponse>() {
                                @Override
                                public void onSuccess(@NonNull final OneTouchDevice device, @Nullable BloodGlucoseRecordResponse payload) {
                                    // The anchor of the first returned record becomes the starting
                                    // sequence for the second pass. An empty or null record list
                                    // gives -1, the same value the failure path below uses.
                                    int failedSeqNumber = payload.getBloodGlucoseRecords() != null && !payload.getBloodGlucoseRecords().isEmpty() ? payload.getBloodGlucoseRecords().get(0).getAnchor() : -1;
                                    // The second pass reports to the task's own listener and
                                    // passes false where the first pass passed true.
                                    GlucoseRecordOperation recordOperation
                                            = new GlucoseRecordOperation(
                                            context,
                                            new OperationCallback<>(bloodGlucoseRecordCompletionListener, context),
                                            device,
                                            counterResult[0],
                                            bloodGlucoseReadTask.getRecordIndex(),
                                            bloodGlucoseReadTask.getTestType(),
                                            getAutoClockSync(),
                                            false,
                                            failedSeqNumber);
                                    // The second pass gets the same completionCallback, so its
                                    // completion also pops this task.
                                    recordOperation.execute(completionCallback);
                                }
                                @Override
                                public void onFailure(@NonNull OneTouchError error) {
                                    // If the first pass fails, the second pass runs with no anchor
                                    // (-1) instead of reporting the failure.
                                    GlucoseRecordOperation recordOperation
                                            = new GlucoseRecordOperation(
                                            context,
                                            new OperationCallback<>(bloodGlucoseRecordCompletionListener, context),
                                            device,
                                            counterResult[0],
                                            bloodGlucoseReadTask.getRecordIndex(),
                                            bloodGlucoseReadTask.getTestType(),
                                            getAutoClockSync(),
                                            false,
                                            -1);
                                    recordOperation.execute(completionCallback);
                                }
                            };

                    // Checks the requested index against the meter's test count before any record
                    // is read.
                    final CompletionListener<GlucoseCounterOperation.GlucoseCounterResult> counterCompletionListener =
                            new CompletionListener<GlucoseCounterOperation.GlucoseCounterResult>() {
                                @Override
                                public void onSuccess(@NonNull OneTouchDevice device, @Nullable GlucoseCounterOperation.GlucoseCounterResult payload) {
                                    // Stored so that recordCompletionCallback can build the second
                                    // pass with it.
                                    counterResult[0] = payload;
                                    int recordCount = payload.getTestCount();
                                    Integer recordIndex = bloodGlucoseReadTask.getRecordIndex();
                                    if(recordIndex != null) {
                                        // Valid indexes run from 1 to the test count. With 5
                                        // tests, index 7 or a negative index fails with
                                        // INVALID_PARAMETER; index 5 means there is nothing newer
                                        // and succeeds with an empty list carrying count 5; index
                                        // 3 goes on to the record read.
                                        if (recordIndex > recordCount || recordIndex <= 0){
                                            bloodGlucoseRecordCompletionListener.onFailure(OneTouchError.INVALID_PARAMETER);
                                            popStackAndExecuteNext(task);
                                            return;
                                        }
                                        else if(recordCount == recordIndex) {
                                            // Both success callbacks are invoked, the device-only
                                            // one first. The task is popped directly because no
                                            // operation was started.
                                            bloodGlucoseRecordCompletionListener.onSuccess(device);
                                            bloodGlucoseRecordCompletionListener.onSuccess( device, new BloodGlucoseRecordResponse(new ArrayList<BloodGlucoseRecord>(), recordCount));
                                            popStackAndExecuteNext(task);
                                            return;
                                        }
                                    }
                                    // The two-pass path is taken only when the meter's type
                                    // answers isReflectMeter and the reported record count equals
                                    // REFLECT_DEVICE_MAX_RECORD_COUNT; 750 records takes it and
                                    // 749 does not. That path reports to recordCompletionCallback
                                    // instead of the task's listener.
                                    GlucoseRecordOperation recordOperation
                                            = device.getType().isReflectMeter() && payload.getRecordCount() == REFLECT_DEVICE_MAX_RECORD_COUNT
                                            ? new GlucoseRecordOperation(
                                                    context,
                                                    new OperationCallback<>(recordCompletionCallback, context),
                                                    device,
                                                    payload,
                                                    bloodGlucoseReadTask.getRecordIndex(),
                                                    bloodGlucoseReadTask.getTestType(),
                                                    getAutoClockSync(),
                                                    true,
                                                    -1)
                                            : new GlucoseRecordOperation(
                                                    context,
                                                    new OperationCallback<>(bloodGlucoseRecordCompletionListener, context),
                                                    device,
                                                    payload,
                                                    bloodGlucoseReadTask.getRecordIndex(),
                                                    bloodGlucoseReadTask.getTestType(),
                                                    getAutoClockSync(),
                                                    false,
                                                    -1);
                                    recordOperation.execute(completionCallback);
                                }

                                // If the count fails, the task ends with the same error and no
                                // records are read.
                                @Override
                                public void onFailure(@NonNull OneTouchError error) {
                                    bloodGlucoseRecordCompletionListener.onFailure(error);
                                    popStackAndExecuteNext(task);
                                }
                            };

                    GlucoseCounterOperation counterOperation = new GlucoseCounterOperation(
                            context,
                            new OperationCallback<>(counterCompletionListener, context),
                            device);

                    // The counter operation gets no completion callback. The task stays
                    // IN_PROGRESS until the record read completes or the listener above pops it.
                    counterOperation.execute(null);
                    break;
                default:
                    // Every other task type goes to the subclass, which must invoke the callback
                    // or the stack stays blocked.
                    executeOperation(task, context, device, completionCallback);
            }
        }
    }

    /**
     * Defaults to false when never set. It is read each time it is passed to an operation, so a
     * change applies to the next task.
     */
    public boolean getAutoClockSync() {
        return mAutoClockSyncSharedPreferences.getBoolean(AUTO_CLOCK_SYNC_PREFERENCE, false);
    }

    @VisibleForTesting
    public List<OneTouchDeviceManagerListener> getListeners() {
        return mListeners;
    }

    /**
     * The constructor sets the initial value; serviceIsReady and the adapter state receiver update
     * it later.
     */
    public OneTouchDeviceManagerState getManagerState() {
        return mState;
    }

    /**
     * Builds a new list parsed from preferences on each call, so editing it does not change what
     * is stored.
     */
    public List<OneTouchDevice> getPairedDevices() {
        return new ArrayList<>(getPersistedDevices());
    }

    /**
     * Called for task types the built-in switch does not handle, with the task already
     * IN_PROGRESS.
     */
    public abstract void executeOperation(Task mCurrentOperation, Context appContext, OneTouchDevice deviceToSync, DeviceOperationCallback callback);

    /**
     * The request is queued and runs at once only if nothing is in progress; the result reaches
     * listener.
     */
    public void onDeviceInfoRequested(@NonNull OneTouchDevice device, @NonNull Context context, @NonNull CompletionListener<OneTouchDeviceInfo> listener) {
        mOperationStack.push(new DeviceInfoTask(context, device, listener));
        executeOperation();
    }

    public void onGlucoseRecordsRequested(
            @NonNull OneTouchDevice device,
            @NonNull Context context,
            @Nullable Integer recordIndex,
            @Nullable BloodGlucoseTestType bloodGlucoseTestType,
            @NonNull CompletionListener<BloodGlucoseRecordResponse> listener) {

        // A record index of 0 is treated as no index.
        if(recordIndex !=null && recordIndex == 0){
            // With null, the counter step skips its index checks and the record read gets no
            // index.
            recordIndex = null;
        }
        mOperationStack.push(new BloodGlucoseReadTask(context, device, listener, recordIndex, bloodGlucoseTestType));
        executeOperation();
    }

    public void onWriteClockRequested(@NonNull OneTouchDevice device, @NonNull Context context, @NonNull Long clockTime, @NonNull CompletionListener<Void> listener) {
        mOperationStack.push(new ClockWriteTask(context, device, listener, clockTime));
        executeOperation();
    }

    public void onWriteTargetRangeRequested(@NonNull OneTouchDevice device, @NonNull Context context, @NonNull BloodGlucoseTargetType bloodGlucoseTargetType, @NonNull Integer bloodGlucoseValue, @NonNull CompletionListener<Integer> listener) {
        // The target kind is saved for analytics before the write is queued, even if the task
        // later fails validation.
        AnalyticsPrefs.saveString(context,"BG_TARGET_RANGE",bloodGlucoseTargetType.toString());
        mOperationStack.push(new TargetRangeWriteTask(context, device, listener, bloodGlucoseTargetType, bloodGlucoseValue));
        executeOperation();
    }

    /**
     * Uses the standard bonding path.
     */
    public void pair(@NonNull Context context, @NonNull final OneTouchDevice device, @NonNull final CompletionListener<Void> listener){

        pair(context, device, listener, true);
    }


    /**
     * A device already bonded at the system level succeeds at once. Otherwise bonding starts and a
     * broadcast receiver waits for the result: on bond it saves the device and reports success,
     * and on its scan-stopped callback it fails with OPERATION_FAILED. An adapter that is not
     * ready gives FAILED_TO_CONNECT.
     */
    public void pair(@NonNull final Context context, @NonNull final OneTouchDevice device, @NonNull final CompletionListener<Void> listener, boolean callDefaultBond){
        if(!serviceIsReady(context)) {
            listener.onFailure(OneTouchError.FAILED_TO_CONNECT);
            return;
        }
        // The identifier is used as the Bluetooth address; the platform throws
        // IllegalArgumentException if it is not a valid one.
        final BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getIdentifier());

        if(bluetoothDevice != null) {
            // Already bonded: the device is recorded as paired and reported without any receiver.
            if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.METER_TYPE, EnumLabels.getDeviceTypeLabel(device.mOneTouchDeviceType));
                savePairedDevice(device);
                listener.onSuccess(device);

            } else {


                // A dedicated receiver for this request. Each outcome callback unregisters it
                // first, so it stops receiving after the first outcome.
                final BluetoothEventReceiver bluetoothReceiver = new BluetoothEventReceiver();
                bluetoothReceiver.setCallback(new DeviceEventListener() {
                    @Override
                    public void onScanStopped() {

                        context.unregisterReceiver(bluetoothReceiver);
                        listener.onFailure(OneTouchError.OPERATION_FAILED);
                        BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.ERROR, EnumLabels.getErrorLabel(OneTouchError.OPERATION_FAILED));
                    }

                    @Override
                    public void onDeviceBonded(BluetoothDevice bondedDevice) {
                        context.unregisterReceiver(bluetoothReceiver);
                        savePairedDevice(device);
                        BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.METER_TYPE, EnumLabels.getDeviceTypeLabel(device.mOneTouchDeviceType));
                        listener.onSuccess(device);
                    }

                    @Override
                    public void onDeviceFound(BluetoothDevice device) { }

                    @Override
                    public void onDeviceConnected(BluetoothDevice device) { }
                });
                // Registered before bonding starts so the bond-state broadcast cannot be missed.
                context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));


                // Initiate pairing.
                if(!callDefaultBond) {
                    // Out-of-band path: reflection looks up OobData and createBondOutOfBand, fills
                    // in a security manager key derived from the device's scan data, and calls
                    // createBondOutOfBand with a transport argument of 0. Any failure along the
                    // way, including a missing class or method on this platform, falls back to a
                    // standard createBond.
                    try {
                        Class<?> bluetoothDeviceClass
                                = Class.forName("android.bluetooth.BluetoothDevice");
                        Class<?> oobDataClass
                                = Class.forName("android.bluetooth.OobData");

                        Constructor<?> oobDataConstructor
                                = oobDataClass.getConstructor();
                        Method setSecurityManagerTk
                                = oobDataClass.getMethod("setSecurityManagerTk", byte[].class);
                        Method createBond
                                = bluetoothDeviceClass.getMethod("createBondOutOfBand", new Class[]{int.class, setSecurityManagerTk.getDeclaringClass()});

                        Object oobData = oobDataConstructor.newInstance();
                        setSecurityManagerTk.invoke(oobData, BleUtil.getOobKey(device.getScanData()));
                        createBond.invoke(bluetoothDevice, 0, oobData);

                    } catch (Exception e) {
                        bluetoothDevice.createBond();

                    }

                } else {
                    bluetoothDevice.createBond();
                }
            }
            // With a non-null remote device the method always returns here; the result arrives
            // later through the receiver, or already arrived if the device was bonded.
            return;
        }
        // Reached only when getRemoteDevice yields null.
        listener.onFailure(OneTouchError.FAILED_TO_CONNECT);
    }

    /**
     * Removes this exact task wherever it sits, not just at the top, since newer tasks may have
     * been pushed while it ran. Removing an absent task does nothing, so a second call for the
     * same task only retries the queue.
     */
    public void popStackAndExecuteNext(Task operation){
        mOperationStack.remove(operation);
        executeOperation();
    }

    /**
     * Removes only the first equal entry. The loop stops right after the removal, because
     * continuing to iterate a list changed this way would throw ConcurrentModificationException.
     */
    public void removeListener(OneTouchDeviceManagerListener listener) {
        for(OneTouchDeviceManagerListener current : mListeners){
            if(current.equals(listener)){
                mListeners.remove(current);
                break;
            }
        }
    }

    /**
     * Restarts any running scan, then starts an LE scan whose results are filtered against the
     * paired list and fed to a new DeviceScanner, which reports each device it accepts to
     * listeners. A positive milliseconds value schedules cancelScanForDevices; null or a
     * non-positive value scans until cancelled.
     */
    public void scanForDevices(@NonNull final Context context, @Nullable Long milliseconds) {

        final Context appContext = context.getApplicationContext();

        if (serviceIsReady(context)) {
            // Stopping the old scan first means only one scan callback and one worker are active.
            if (mOneTouchScanCallback != null && mDiscoveringWorker != null) {
                mBluetoothAdapter.stopLeScan(mOneTouchScanCallback);
                mDiscoveringWorker.stop();
            }
            mDiscoveringWorker = new DeviceScanner(appContext, new DeviceScanner.DeviceFoundListener() {
                @Override
                public void onDeviceFound(@NonNull OneTouchDevice device) {
                for(OneTouchDeviceManagerListener listener : mListeners) {

                    listener.onDeviceFound(device);
                }
            }
        });

        mOneTouchScanCallback = new DeviceScanner2(appContext);

        mOneTouchScanCallback.setListener(new DeviceScanner2.ScanListener() {

            @Override
            public void onDeviceFound(@NonNull DeviceConnection connection) {
                boolean notPaired = true;
                // Unlike the constructor's receiver, addresses are compared here with
                // case-sensitive equals. Only devices not already persisted are queued to the
                // worker.
                for (OneTouchDevice device : getPersistedDevices()) {
                    if (device.getIdentifier().equals(connection.getDevice().getAddress())) {
                        notPaired = false;
                        break;
                    }
                }
                if (notPaired) {
                    mDiscoveringWorker.enqueue(connection);
                }
            }
        });


        mBluetoothAdapter.startLeScan(mOneTouchScanCallback);

        if(milliseconds != null && milliseconds > 0) {
            // The no-argument Handler binds to the calling thread's Looper, so this branch needs a
            // calling thread that has one, such as the main thread.
            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelScanForDevices(appContext);
                }
            }, milliseconds);
        }
    } else {
        // With Bluetooth off or unsupported, listeners have already received the state change.
        // This call checks readiness again, so they receive it a second time, and no scan is
        // stopped.
        cancelScanForDevices(appContext);
    }
}

    /**
     * apply writes to disk asynchronously, but getAutoClockSync reads the in-memory value, so the
     * next task already sees the change.
     */
    public void setAutoClockSync(boolean autoClockSync){
        mAutoClockSyncSharedPreferences.edit().putBoolean(AUTO_CLOCK_SYNC_PREFERENCE, autoClockSync).apply();
    }

    public void setLogLevel(@NonNull Context context, @NonNull OneTouchLogLevel level) {
        OneTouchLogger.getInstance().setLogLevel(context, level);
    }

    /**
     * Matches by serial number, not by the identifier isPaired uses, and removes only the first
     * match. The set is written back even when nothing matched.
     */
    public void unpair(@NonNull OneTouchDevice device) {
        TreeSet<OneTouchDevice> devices = getPersistedDevices();
        for (OneTouchDevice d : devices) {
            if(d.getSerialNumber().equals(device.getSerialNumber())){
                devices.remove(d);
                break;
            }
        }
        savePairedDevices(devices);
    }

    /**
     * Bounds are inclusive: 60 and 300 pass, 59 and 301 fail.
     */
    private boolean bloodGlucoseValueIsValid(int value) {
        return value >= BLOOD_GLUCOSE_TARGET_MIN && value <= BLOOD_GLUCOSE_TARGET_MAX;
    }

    /**
     * A missing or empty preference yields an empty set, and JSON that fails to parse is also
     * treated as empty. The TreeSet orders and de-duplicates devices by their own comparison, so
     * two devices that compare equal are kept once.
     */
    private TreeSet<OneTouchDevice> getPersistedDevices() {

        String serializedDevices = mPairedDevicesSharedPreferences.getString(PAIRED_DEVICES, null);
        List<OneTouchDevice> persistedDevices = new ArrayList<>();

        if (!TextUtils.isEmpty(serializedDevices)) {
            try {
                persistedDevices = OBJECT_MAPPER.readValue(serializedDevices, new TypeReference<List<OneTouchDevice>>() {
                });
            } catch (IOException e) {
            }
        }

        return new TreeSet<>(persistedDevices);
    }

    /**
     * A device counts as paired only on an exact, case-sensitive identifier match against the
     * stored list.
     */
    private boolean isPaired(@NonNull OneTouchDevice device){
        List<OneTouchDevice> pairedDevices = getPairedDevices();
        for(OneTouchDevice pairedDevice : pairedDevices){
            if(pairedDevice.getIdentifier().equals(device.getIdentifier())){
                return true;
            }
        }
        return false;
    }

    /**
     * ReLinker loads each library by name; the last two names come from StringKey.
     */
    private void loadNativeLibraries(Context context) {
        ReLinker.loadLibrary(context, "string");
        ReLinker.loadLibrary(context, StringKey.LICENSE_NATIVE_LIBRARY.getString());
        ReLinker.loadLibrary(context, StringKey.LOGGING_NATIVE_LIBRARY.getString());
    }

    /**
     * The stored state is updated before notifying, so a listener that calls getManagerState sees
     * the new value.
     */
    private void notifyObserversWithChangedState(OneTouchDeviceManagerState state) {
        mState = state;
        for (OneTouchDeviceManagerListener listener : mListeners) {
            listener.onStateChanged(mState);
        }
    }

    @VisibleForTesting
    public void savePairedDevice(OneTouchDevice device) {
        TreeSet<OneTouchDevice> devices = getPersistedDevices();
        devices.add(device);
        savePairedDevices(devices);
    }

    /**
     * Replaces the whole stored list. A serialization error leaves the previous value in place.
     */
    public void savePairedDevices(TreeSet<OneTouchDevice> devices) {
        try {
            String serializedDevices = OBJECT_MAPPER.writeValueAsString(new ArrayList<>(devices));
            mPairedDevicesSharedPreferences.edit().putString(PAIRED_DEVICES, serializedDevices).apply();
        } catch (JsonProcessingException e) { }
    }

    // Check for Bluetooth and handle a failure condition
    private boolean serviceIsReady(@NonNull Context context) {
        // Each failed check both uploads an analytics event and notifies listeners, so every scan,
        // pair or cancel attempt while Bluetooth is unavailable produces another state-change
        // callback.
        if (mBluetoothAdapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.BLUETOOTH_MANAGER_STATE, EnumLabels.getDeviceManagerStateLabel(OneTouchDeviceManagerState.BLUETOOTH_NOT_SUPPORTED));
            notifyObserversWithChangedState(OneTouchDeviceManagerState.BLUETOOTH_NOT_SUPPORTED);
            return false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.BLUETOOTH_MANAGER_STATE, EnumLabels.getDeviceManagerStateLabel(OneTouchDeviceManagerState.BLUETOOTH_OFF));
            notifyObserversWithChangedState(OneTouchDeviceManagerState.BLUETOOTH_OFF);
            return false;
        }
        return true;
    }

    /**
     * A task counts as busy from setState(IN_PROGRESS) in executeOperation until it is removed
     * from the stack.
     */
    private boolean serviceIsBusy(){
        for(Task operation : mOperationStack){
            if(operation.getState() == TaskState.IN_PROGRESS){
                return true;
            }
        }
        return false;
    }

    /**
     * The receiver is anonymous and stays registered on the application context.
     */
    private void subscribeForBluetoothChanges(final Context appContext) {
        // Receive changes to the Bluetooth settings while our library is loaded.
        appContext.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // The TURNING states and the ERROR default are ignored; only fully on and
                    // fully off change the manager state.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.BLUETOOTH_MANAGER_STATE, EnumLabels.getDeviceManagerStateLabel(OneTouchDeviceManagerState.READY));
                            notifyObserversWithChangedState(OneTouchDeviceManagerState.READY);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            BloodGlucoseSyncManager.getInstance(context).uploadEventMessage(EventProperty.BLUETOOTH_MANAGER_STATE, EnumLabels.getDeviceManagerStateLabel(OneTouchDeviceManagerState.BLUETOOTH_OFF));
                            // Cached GATT connections are cleared when the adapter turns off,
                            // before listeners hear of the change.
                            GattSession.getInstance(appContext).clearGattCache();
                            notifyObserversWithChangedState(OneTouchDeviceManagerState.BLUETOOTH_OFF);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                        case BluetoothAdapter.STATE_TURNING_ON:
                        default:
                            break;
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
