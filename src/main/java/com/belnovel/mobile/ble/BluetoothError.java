package com.belnovel.mobile.ble;

import com.belnovel.mobile.BelnovelMobile;

public enum BluetoothError {

	/**
	 * A failure occurred during the communication between the device and the phone.
	 */
	CommunicationFailure(R.string.CommunicationFailure),
	/**
	 * A failure occurred while attempting to connect to the device.
	 */
	ConnectionFailure(R.string.ConnectionFailure),
	/**
	 * A failure occurred while trying to initiate a pairing with the device.
	 */
	PairingFailure(R.string.PairingFailure),
	/**
	 * The Bluetooth radio has been turned off on the phone.
	 */
	BluetoothTurnedOff(R.string.BluetoothTurnedOff),
	/**
	 * The request to scan was made without valid permissions.
	 */
	InvalidPermissions(R.string.InvalidPermissions),
	/**
	 * A connection to the Bluetooth device was successful, however, a reading was not taken.
	 */
	NoReading(R.string.NoReading),
	/**
	 * Has no doc comment of its own; its meaning is only given by the NoUser string resource.
	 */
	NoUser(R.string.NoUser),
	/**
	 * The BluetoothController was unable to find a matching Bluetooth device during the provided
	 * scanning period.
	 */
	ConnectionTimeout(R.string.ConnectionTimeout),
	/**
	 * The BluetoothController was able to connect to the Bluetooth device, however, it did not successfully
	 * communicate with the peripheral during the scanning period.
	 */
	ReadingTimeout(R.string.ReadingTimeout),
	/**
	 * BLE connection got cancelled by the user before connecting to the peripheral
	 */
	Cancelled(R.string.error_code_cancelled),
	/**
	 * Invalid or missing license
	 */
	INVALID_LICENSE(R.string.invalid_license);

	/**
	 * Android string resource ID for the user-facing message of this error. The field is public
	 * and not final, so it can be reassigned at runtime, and a change affects every user of that
	 * constant.
	 */
	public int resId;

	BluetoothError(int resId) {
		this.resId = resId;
	}

	/**
	 * Resolves the message against the current application context, so the text follows the device
	 * locale. This needs BelnovelMobile to have a context at call time.
	 */
	public String getMessage() {
		return BelnovelMobile.getApplicationContext().getString(resId);
	}
}
