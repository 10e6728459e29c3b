/*
 * An older set of controller callbacks that reports each step of pairing and reading on its own:
 * pairing progress, pairing success or failure, readiness to read, and cancelled or failed
 * readings.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/** The older callbacks of {@link BluetoothPeripheralController}. */
@Deprecated
public interface DeprecatedBluetoothPeripheralControllerListener {
    void didCancelReadingForPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    void readingFailedForPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error);

    void didNotPairPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error);

    void isReadyToReadFromPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    void isPairing(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    void didPairPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    /**
     * Returns whether the given records are to be submitted for the peripheral, the same choice
     * that the newer listener's onSuccess makes.
     */
    boolean shouldSubmitReadingsFromPeripheral(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records);
}
