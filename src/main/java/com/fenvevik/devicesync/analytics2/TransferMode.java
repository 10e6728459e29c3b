/*
 * Enumerates low and high bandwidth transfer modes, each with a blood glucose variant, plus DEBUG.
 */
package com.fenvevik.devicesync.analytics2;

public enum TransferMode {

	LOW_BANDWIDTH,
	LOW_BANDWIDTH_BLOOD_GLUCOSE,
	HIGH_BANDWIDTH,
	HIGH_BANDWIDTH_BLOOD_GLUCOSE,
	DEBUG,
}
