package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

import java.util.List;

/**
 * Receives the outcome of a controller run. The controller instance is passed back so one listener
 * can serve several controllers.
 */
public interface BluetoothControllerListener {

	/**
	 * Called when a reading is successfully read from a Bluetooth device.
	 */
	void onSuccess(BluetoothController bluetoothController, List<Record> readings);

	/**
	 * Called in case of any failure. Data read comes under success, every other occurrence comes under failure.
	 */
	void onFail(BluetoothController bluetoothController, BluetoothError error);

}
