/*
 * Callback with a single no-argument onComplete method, carrying no result.
 */
package com.fenvevik.devicesync.listener;

public interface DeviceOperationCallback {

	void onComplete();

}
