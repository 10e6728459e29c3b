package com.fenvevik.devicesync.listener;

import android.bluetooth.BluetoothDevice;

/**
 * A simple listener interface for Bluetooth device events.
 */
public interface DeviceEventListener {

	/**
	 * Called once for each device that a scan reports.
	 */
	public void onDeviceFound(BluetoothDevice device);

	public void onDeviceConnected(BluetoothDevice device);

	public void onDeviceBonded(BluetoothDevice device);

	public void onScanStopped();

}
