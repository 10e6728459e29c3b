/*
 * Opens a GATT connection to one queued device when posted to the main looper, handing the
 * callback this runnable so it can reach the scanner and connection.
 */
package com.fenvevik.devicesync.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.fenvevik.devicesync.model.DeviceConnection;

public class ConnectRunnable implements Runnable {

	public final DeviceConnection connection;
	public final DeviceScanner scanner;

	public ConnectRunnable(DeviceScanner scanner, DeviceConnection connection) {
		this.scanner = scanner;
		this.connection = connection;
	}

	@Override
	public void run() {
		BluetoothDevice device = connection.getDevice();
		// autoConnect is false, so Android attempts a direct connection.
		BluetoothGatt gatt = device.connectGatt(DeviceScanner.getContext(scanner), false, new GattCallback(this, device));
		// Stored so stop() can close the connection later.
		connection.setGatt(gatt);
	}
}
