/*
 * Lists the analytics events that can be reported, each constant holding a human-readable label
 * set once in the constructor and read back through getLabel or the public field.
 */
package com.fenvevik.devicesync.analytics2;

public enum AnalyticsEvent {
	BG_RECORD_SYNCED("BG Record Synced"),
	METER_PAIRED("Meter Paired"),
	METER_CONNECTED("Meter Connected"),
	METER_DISCONNECTED("Meter Disconnected"),
	FIRMWARE_VERSION_RECEIVED("Firmware Version Received"),
	BLUETOOTH_MANAGER_STATE_UPDATED("Bluetooth Manager State Updated"),
	METER_CONNECTION_ERROR_OCCURRED("Meter Connection Error Occurred"),
	/**
	 * The label is plural even though the constant name is singular.
	 */
	TARGET_RANGE_RECEIVED("Target Ranges Received"),
	TARGET_RANGE_UPDATED("Target Ranges Updated"),
	SERVER_SYNC("Server Sync");

	public String label;

	AnalyticsEvent(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
