/*
 * Drives one device connection through connect, service discovery and sequential reads of the
 * device information characteristics, then builds a supported device from the results. The
 * scanner's pending UUID queue sets the read order. Each successful read stores its value and
 * drops the head, then either reads the new head or, once the queue is empty, builds the device,
 * reports it and releases the connection. Failed reads, failed discovery and unexpected connection
 * states go through disconnectAndFinish, which closes the GATT handle and moves the scanner to its
 * next queued connection. Error 133 is retried by reconnecting.
 */
package com.fenvevik.devicesync.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.Nullable;

import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;
import com.fenvevik.devicesync.licensing.LicenseChecker;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.model.OneTouchDevice;
import com.fenvevik.devicesync.model.OneTouchDeviceBuilder;
import com.fenvevik.devicesync.model.ScanFilter;
import com.fenvevik.devicesync.factory.DeviceModelFactory;
import com.fenvevik.devicesync.util.BleUtil;

public class GattCallback extends BluetoothGattCallback {

    /**
     * storeDeviceInfo fills these one by one as reads complete; a value stays null if its read
     * never succeeds.
     */
    public String serialNumber;
    public String modelNumber;
    public String manufacturerName;
    /**
     * The device information service found in onServicesDiscovered; later reads take their
     * characteristics from it.
     */
    public BluetoothGattService service;

    public final BluetoothDevice bluetoothDevice;
    public final ConnectRunnable connectRunnable;

    public GattCallback(ConnectRunnable connectRunnable, BluetoothDevice bluetoothDevice) {
        super();
        this.connectRunnable = connectRunnable;
        this.bluetoothDevice = bluetoothDevice;
    }

    @Nullable
    private OneTouchDevice buildDevice(String serialNumber, BluetoothDevice device, byte[] advertisement, String modelNumber) {
        // The serial number must be non-empty, because its first character selects the meter type.
        OneTouchDeviceType type = OneTouchDeviceType.fromCharType(serialNumber.charAt(0));

        if (OneTouchDeviceType.UNKNOWN != type) {
            ScanFilter supportedDevice = DeviceModelFactory.createModel(type);
            // A known type is not enough: the advertisement must also match the scan filter built
            // for that type.
            boolean matches = AdvertisementMatcher.matches(advertisement, supportedDevice);

            if (matches) {
                return new OneTouchDeviceBuilder()
                        .setName(device.getName())
                        .setType(type)
                        .setSerialNumber(serialNumber)
                        .setModelNumber(modelNumber)
                        .setAddress(device.getAddress())
                        .setManufacturerName(manufacturerName)
                        .setAdvertisementData(advertisement)
                        .build();
            }
        }

        // Null means the type is unknown or the advertisement did not match, so nothing is
        // reported.
        return null;
    }

    private void disconnectAndFinish(BluetoothGatt gatt, boolean shouldClose){

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // removeConnection already runs processNext, so the following call finds either the newly
        // started connection marked connecting or an empty stack, and starts nothing.
        DeviceScanner.removeConnection(connectRunnable.scanner, connectRunnable.connection);
        DeviceScanner.advanceQueue(connectRunnable.scanner);
    }

    private void storeDeviceInfo(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(GattUuids.serialNumberUuid)) {
            // The value is decoded as a string from offset 0; a characteristic with any other UUID
            // is ignored.
            serialNumber = characteristic.getStringValue(0);
        } else if (characteristic.getUuid().equals(GattUuids.modelNumberUuid)) {
            modelNumber = characteristic.getStringValue(0);
        } else if (characteristic.getUuid().equals(GattUuids.manufacturerNameUuid)) {
            manufacturerName = characteristic.getStringValue(0);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String packetString = String.format(
                    StringKey.VALUE_UPDATED.getString(), BleUtil.toHexString(characteristic.getValue())
            );
            OneTouchLogger.getInstance().logDebug(DeviceScanner.getContext(connectRunnable.scanner), packetString);

            storeDeviceInfo(characteristic);
            // Drops the UUID just read, since every read is issued for the queue head.
            DeviceScanner.getPendingUuids(connectRunnable.scanner).remove();

            // With serial, model and manufacturer queued, the first read leaves two, the second
            // leaves one and the third leaves zero, which leads here.
            if (DeviceScanner.getPendingUuids(connectRunnable.scanner).size() <= 0) {
                OneTouchDevice builtDevice = buildDevice(serialNumber, bluetoothDevice, connectRunnable.connection.getAdvertisementData(), modelNumber);

                if (builtDevice != null) {
                    String deviceFoundString = String.format(
                            StringKey.DEVICE_FOUND.getString(), builtDevice.getName(), builtDevice.getSerialNumber());
                    OneTouchLogger.getInstance().logDebug(DeviceScanner.getContext(connectRunnable.scanner), deviceFoundString);
                    DeviceScanner.getListener(connectRunnable.scanner).onDeviceFound(builtDevice);
                    // The listener is called before the device joins the found list.
                    DeviceScanner.getDevices(connectRunnable.scanner).add(builtDevice);
                }

                // All device information has been read, so the connection is released.
                gatt.close();
                DeviceScanner.removeConnection(connectRunnable.scanner, connectRunnable.connection);
            } else {
                try {
                    // Reads the new head, which is the next UUID in queue order.
                    gatt.readCharacteristic(service.getCharacteristic(DeviceScanner.getPendingUuid(connectRunnable.scanner)));
                } catch (Exception e) {
                    // Any exception from the lookup or the read releases the connection.
                    disconnectAndFinish(gatt, false);
                }
            }
        } else {
            disconnectAndFinish(gatt, false);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
        // Discovery starts only on a successful connect that also passes the licence check; a
        // connected but unlicensed device falls through to the last branch.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                && LicenseChecker.isLicensed(DeviceScanner.getContext(connectRunnable.scanner))) {
            // An interrupt is ignored and discovery goes ahead anyway; the sleep blocks the
            // callback thread.
            try {
                // Short delay before service discovery
                Thread.sleep(300);
            } catch (InterruptedException theEnd) {
            }
            gatt.discoverServices();
            String deviceName = gatt.getDevice().getName();
            String connectedString = String.format(StringKey.CONNECTED_TO.getString(), deviceName);
            OneTouchLogger.getInstance().logDebug(DeviceScanner.getContext(connectRunnable.scanner), connectedString);
        } else if (status == 133 && connectRunnable.connection.getRetryCount() < 3) {
            // Retry the connection on GATT error 133, at most three times
            gatt.connect();
            // Retry counts of 0, 1 and 2 allow a retry; a fourth 133 fails the check and is torn
            // down below.
            connectRunnable.connection.incrementRetryCount();
        } else if (newState != BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Only a clean disconnect, STATE_DISCONNECTED with GATT_SUCCESS, is ignored; every
            // other remaining case is torn down.
            disconnectAndFinish(gatt, true);
        }
    }

    // Starts reading the pending characteristics from the device information service
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The outer catch swallows any exception and falls through to the teardown below.
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                OneTouchLogger.getInstance().logDebug(DeviceScanner.getContext(connectRunnable.scanner), String.format(
                        StringKey.DISCOVERED_SERVICES.getString(), gatt.getServices().size()));

                service = gatt.getService(ServiceUuids.deviceInfoServiceUuid);
                if (service != null) {
                    try {
                        // The queue head is the serial number UUID, which starts the read chain in
                        // onCharacteristicRead.
                        gatt.readCharacteristic(service.getCharacteristic(DeviceScanner.getPendingUuid(connectRunnable.scanner)));
                    } catch (Exception e) {
                        disconnectAndFinish(gatt, false);
                    }
                }
                return;
            }
        } catch (Exception e) {
        }
        // Reached on a failed discovery status or an exception.
        disconnectAndFinish(gatt, false);
    }
}
