/*
 * Connects to discovered meters one at a time to read their identity and collect the supported
 * ones. Connections are pushed on a stack, and processNext starts the newest one only when none is
 * marked connecting. Before it posts a ConnectRunnable to the main looper, it queues the three
 * device information UUIDs to read. GattCallback works through those UUIDs, reports a built device
 * to the listener, adds it to the found list and then removes the connection, which starts the
 * next one. stop() closes connecting links, empties the stack and cancels adapter discovery.
 */
package com.fenvevik.devicesync.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.log.OneTouchLogger;
import com.fenvevik.devicesync.model.DeviceConnection;
import com.fenvevik.devicesync.model.OneTouchDevice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

public final class DeviceScanner {

	/**
	 * GattCallback fills this with each device whose identity matched a supported model;
	 * getFoundDevices returns this same list.
	 */
	public final List<OneTouchDevice> devices = new ArrayList<>();
	public final Context context;
	/**
	 * Used last in, first out: processNext always starts the most recently enqueued connection.
	 */
	public final Stack<DeviceConnection> connections = new Stack<>();
	@NonNull
	public final DeviceFoundListener listener;
	/**
	 * Every connection of this scanner shares this queue; its head is the characteristic currently
	 * being read.
	 */
	public LinkedList<UUID> pendingUuids = new LinkedList<>();

	public DeviceScanner(Context context, @NonNull DeviceFoundListener listener) {
		this.context = context;
		this.listener = listener;
		// The stack is empty at this point, so this call starts nothing.
		processNext();
	}

	public List<OneTouchDevice> getFoundDevices() {
		return this.devices;
	}

	public void enqueue(DeviceConnection connection) {
		this.connections.push(connection);
		processNext();
	}

	public synchronized void stop() {
		if (!connections.isEmpty()) {
			// Only connections marked connecting that have a GATT handle are closed, and a failure
			// to close one does not stop the loop.
			for(DeviceConnection deviceConnection : connections) {
				BluetoothGatt gatt = deviceConnection.getGatt();
				boolean connected = deviceConnection.isConnecting();

				if (connected && gatt != null) {
					try {
						gatt.close();
					} catch (Exception e) {
						// will just continue to check the next connection
					}
				}
			}

			connections.clear();
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter != null && adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}

		OneTouchLogger.getInstance().logDebug(context, StringKey.STOPPED_SCANNING_FOR_DEVICES.getString());
	}

	private void finishConnection(DeviceConnection connection) {
		// Once removed, the connection no longer counts in hasConnectingDevice, so processNext can
		// start the next one.
		connections.remove(connection);
		processNext();
	}

	/**
	 * Checks for pending connection attempt.
	 *
	 * @return true if a connection attempt is in progress
	 */
	private boolean hasConnectingDevice() {
		for (DeviceConnection connection : connections) {
			if (connection.isConnecting()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts connecting to the most recently queued device unless a connection attempt is already running.
	 */
	private void processNext() {
		if (!connections.isEmpty() && !hasConnectingDevice()) {
			DeviceConnection connection = connections.peek();
			// The connection is marked before the post, so a repeated call cannot start a second
			// attempt before this one's connectGatt runs.
			connection.setConnecting(true);
			queueServiceUuids();
			new Handler(context.getMainLooper())
					.post(new ConnectRunnable(this, connection));
		}
	}

	private UUID peekPendingUuid() {
		return this.pendingUuids.peek();
	}

	private void queueServiceUuids() {
		// The UUIDs are read in this order, serial number first, because GattCallback always reads
		// the head of the queue.
		pendingUuids.add(GattUuids.serialNumberUuid);
		pendingUuids.add(GattUuids.modelNumberUuid);
		pendingUuids.add(GattUuids.manufacturerNameUuid);
	}

	public interface DeviceFoundListener {
		void onDeviceFound(@NonNull OneTouchDevice device);
	}

	/**
	 * ConnectRunnable and GattCallback reach the scanner's state through these static accessors.
	 */
	public static Context getContext(DeviceScanner instance) {
		return instance.context;
	}
	public static DeviceFoundListener getListener(DeviceScanner instance) {
		return instance.listener;
	}
	public static void removeConnection(DeviceScanner instance, DeviceConnection connection) {
		instance.finishConnection(connection);
	}
	public static void advanceQueue(DeviceScanner instance) {
		instance.processNext();
	}
	public static UUID getPendingUuid(DeviceScanner instance) {
		return instance.peekPendingUuid();
	}
	public static LinkedList getPendingUuids(DeviceScanner instance) {
		return instance.pendingUuids;
	}
	public static List getDevices(DeviceScanner instance) {
		return instance.devices;
	}
}
