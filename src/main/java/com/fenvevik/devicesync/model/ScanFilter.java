/*
 * Holds the service UUIDs and device names a scan should match, built through the nested Builder,
 * whose setters can run in any order. Both lists are stored by reference as given, and each is
 * null if it was never set.
 */
package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.OneTouchDeviceType;

import java.util.List;
import java.util.UUID;

/**
 * Data Object that is initialized with the necessary functions needed to perform a scan.
 */
public class ScanFilter {

	/**
	 * These fields are public and mutable, so code holding the filter can replace either list
	 * after build.
	 */
	public List<String> names;
	public List<UUID> uuids;

	/**
	 * Creates the scan filter.
	 *
	 * @param deviceType The device type
	 * @param uuids      The service uuids to scan for
	 * @param names      The names to filter by
	 */
	public ScanFilter(OneTouchDeviceType deviceType, List<UUID> uuids, List<String> names) {
		// The lists are not copied, so later changes the caller makes to them show through the
		// getters.
		this.uuids = uuids;
		this.names = names;
	}

	public List<String> getNames() {
		return names;
	}

	public List<UUID> getUuids() {
		return uuids;
	}

	/**
	 * A builder for the ScanFilter class.
	 */
	public static final class Builder {

		/**
		 * Kept on the builder only. build passes it on, but the filter does not keep it.
		 */
		public OneTouchDeviceType deviceType;
		/**
		 * Each setter overwrites the previous value, so the last call wins; values are null until
		 * set.
		 */
		public List<UUID> uuids;
		public List<String> names;

		/**
		 * Sets the device type for the filter.
		 *
		 * @param deviceType The type of device.
		 *
		 * @return The builder, so additional filter data can be set.
		 */
		public Builder setDeviceType(OneTouchDeviceType deviceType) {
			this.deviceType = deviceType;
			return this;
		}

		/**
		 * Sets the names for the filter.
		 *
		 * @param names The names you wish to filter by.
		 *
		 * @return The builder, so additional filter data can be set.
		 */
		public Builder setNames(List<String> names) {
			this.names = names;
			return this;
		}

		/**
		 * Creates a scan filter that contains all the necessary data to complete a scan.
		 *
		 * @return A Scanfilter to use to initialize a scan.
		 */
		public ScanFilter build() {
			// Fields that were never set reach the filter as null lists.
			return new ScanFilter(deviceType, uuids, names);
		}

		/**
		 * Sets the service uuids for filter.
		 *
		 * @param uuids The uuids to scan for.
		 *
		 * @return The builder, so additional filter data can be set.
		 */
		public Builder setUuids(List<UUID> uuids) {
			// Stores the list itself, so every filter built afterwards shares this one list
			// object.
			this.uuids = uuids;
			return this;
		}

	}

}
