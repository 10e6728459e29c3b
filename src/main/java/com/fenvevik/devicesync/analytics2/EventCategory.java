/*
 * Groups analytics events into categories, each with a display label returned by getLabel.
 */
package com.fenvevik.devicesync.analytics2;

public enum EventCategory {

	BLOOD_GLUCOSE("Blood Glucose"),
	METER_INFO("Meter Info"),
	BLUETOOTH("Bluetooth");

	public String label;

	EventCategory(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
