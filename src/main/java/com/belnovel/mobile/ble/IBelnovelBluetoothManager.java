package com.belnovel.mobile.ble;

import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.exceptions.BelnovelBluetoothError;
import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Entry point for foreground pair, read and scan operations. Each call returns a controller scoped
 * to that single operation.
 */
public interface IBelnovelBluetoothManager {

    /**
     * Cancels the current operation for the peripheral.
     *
     * @param peripheralID The peripheral whose operation is to be cancelled
     */
    void cancelOperationsForPeripheral(int peripheralID);

    /**
     * The scanner used for passive background discovery, as opposed to the foreground scanner
     * returned below.
     */
    RxBackgroundPeripheralScanner getBackgroundPeripheralScanner();

    RxBlePeripheralScanner getPeripheralScanner();

    /**
     * Pairs/bonds an Android device with the {@link BluetoothPeripheral} indicated by {@param peripheral}. No
     * records are captured in this operation.
     *
     * @param peripheral The BluetoothPeripheral to be paired with
     * @param userId     The userId for the pair/bond. Used for callbacks
     * @param listener   The {@link PeripheralPairListener} informed of the bond or of an error
     * @return An instance of {@link BluetoothController} for this specific operation
     * @throws PackageAccessException If the package may not perform this operation
     * @throws InvalidUserException   If the operation is triggered for an invalid user
     */
    BluetoothController pair(BluetoothPeripheral peripheral, String userId, PeripheralPairListener listener) throws PackageAccessException, InvalidUserException;

    /**
     * Reads {@link Record}s from the {@link BluetoothPeripheral} indicated by {@param peripheral}
     *
     * @param peripheral The BluetoothPeripheral to read from
     * @param userId     The userId for this read. Used for callbacks
     * @param listener   The {@link PeripheralReadListener} informed of an error or of the
     *                   peripheral along with the captured {@link Record}s
     * @return An instance of {@link BluetoothController} for this specific operation
     * @throws PackageAccessException If the package may not perform this operation
     * @throws InvalidUserException   If the operation is triggered for an invalid user
     */
    BluetoothController read(BluetoothPeripheral peripheral, String userId, PeripheralReadListener listener) throws PackageAccessException, InvalidUserException;

    /**
     * Scans and parses for the {@link BluetoothPeripheral} indicated by {@param peripheral}
     *
     * @param peripheral The BluetoothPeripheral to scan for
     * @param listener   The {@link PeripheralScanListener} that fires upon each found peripheral while scanning
     * @return An instance of {@link ScanningController} for this specific operation
     * @throws PackageAccessException If the package may not perform this operation
     * @throws InvalidUserException   If the operation is triggered for an invalid user
     */
    ScanningController scan(BluetoothPeripheral peripheral, PeripheralScanListener listener) throws InvalidUserException, PackageAccessException;

    /**
     * Used for handling pair operations
     */
    public interface PeripheralPairListener {
        /**
         * Indicates the success of the pair operation
         *
         * @param userId     The userId associated with this operation
         * @param peripheral The {@link BluetoothPeripheral} this operation was called for
         */
        void onBonded(String userId, BluetoothPeripheral peripheral);

        /**
         * Indicates a {@link BelnovelBluetoothError} for this operation
         *
         * @param userId     The userId associated with this operation
         * @param peripheral The {@link BluetoothPeripheral} this operation was called for
         * @param error      The {@link BelnovelBluetoothError}
         */
        void onError(String userId, BluetoothPeripheral peripheral, BelnovelBluetoothError error);
    }

    /**
     * Used for handling read operations
     */
    public interface PeripheralReadListener {
        /**
         * Indicates a {@link BelnovelBluetoothError} for this operation
         *
         * @param userId     The userId associated with this operation
         * @param peripheral The {@link BluetoothPeripheral} this operation was called for
         * @param error      The {@link BelnovelBluetoothError}
         */
        void onError(String userId, BluetoothPeripheral peripheral, BelnovelBluetoothError error);

        /**
         * Indicates the success of the read operation
         *
         * @param userId     The userId associated with this operation
         * @param peripheral The {@link BluetoothPeripheral} this operation was called for
         * @param records    The {@link List} of {@link Record}s captured during the capture
         */
        void onRecords(String userId, BluetoothPeripheral peripheral, List<Record> records);
    }

    /**
     * Used for handling scan operations
     */
    public interface PeripheralScanListener {
        /**
         * Indicates a {@link BelnovelBluetoothError} for this operation
         *
         * @param peripheral The {@link BluetoothPeripheral} this operation was called for
         * @param error      The {@link BelnovelBluetoothError}
         */
        void onError(BluetoothPeripheral peripheral, BelnovelBluetoothError error);

        /**
         * Tells the listener that a scan occured with a found {@link BluetoothPeripheral} / MAC
         *
         * @param peripheral The {@link BluetoothPeripheral} this operation was called for
         * @param macAddress The MAC address of the found {@link BluetoothPeripheral}
         */
        void onPeripheralScan(BluetoothPeripheral peripheral, String macAddress);
    }
}
