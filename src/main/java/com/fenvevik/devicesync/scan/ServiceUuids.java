/*
 * Holds GATT service UUIDs parsed from StringKey strings; GattCallback uses deviceInfoServiceUuid
 * to look up the device information service.
 */
package com.fenvevik.devicesync.scan;

import com.fenvevik.devicesync.lookup.StringKey;

import java.util.UUID;

public class ServiceUuids {

	public static final UUID
			deviceInfoServiceUuid = UUID.fromString(StringKey.DEVICE_INFO.getString());
	public static final UUID serialServiceUuid;

	static {
		UUID.fromString(StringKey.GLUCOSE_INFO.getString());
		serialServiceUuid = UUID.fromString(StringKey.SERIAL.getString());
	}
}
