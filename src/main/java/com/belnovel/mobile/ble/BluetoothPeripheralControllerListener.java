/*
 * Callback contract for a controller's pairing and reading work: discovery and failure are
 * reported one way, while success returns a choice about the records.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/** Told of a pairing or reading started by {@link BluetoothPeripheralController}. */
public interface BluetoothPeripheralControllerListener {
    /**
     * The error tells why the pairing or reading stopped.
     */
    void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothError error);

    void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral);

    /** For a reading, returns whether the records are to be submitted to the session. */
    boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records);
}
