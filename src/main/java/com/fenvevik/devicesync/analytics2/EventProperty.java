/*
 * Names the properties that can accompany an analytics event, from blood glucose record details
 * and meter connection times to target range bounds, errors and server sync time, each holding a
 * display label.
 */
package com.fenvevik.devicesync.analytics2;

public enum EventProperty {
	BG_RECORD_INFO("BG Record Info"),
	METER_TYPE("Meter Type"),
	FIRMWARE_VERSION("Firmware Version"),
	BLUETOOTH_MANAGER_STATE("Bluetooth Manager State"),
	METER_CONNECTION_TIME("Meter Connection Time"),
	METER_DISCONNECTION_TIME("Meter Disconnection Time"),
	TARGET_RANGES("Target Ranges"),
	TARGET_RANGE_LOW("Target Range Low"),
	TARGET_RANGE_HIGH("Target Range High"),
	BEFORE_MEAL_LOW("Before Meal Low"),
	BEFORE_MEAL_HIGH("Before Meal High"),
	AFTER_MEAL_LOW("After Meal Low"),
	AFTER_MEAL_HIGH("After Meal High"),
	ERROR("Error"),
	SERVER_SYNC_TIME("Server Sync Time");

	public String label;

	EventProperty(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
