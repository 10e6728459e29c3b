package com.fenvevik.devicesync.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvevik.devicesync.enumeration.OneTouchError;

/**
 * Every callback is an empty no-op, so subclasses override only the outcomes they handle.
 */
public class CompletionListener<T> implements CompletionCallback<T> {

	/**
	 * This completion method is called for on success succeeded.
	 *
	 * @param oneTouchDevice      The OneTouch device the operation was requested from.
	 * @param oneTouchDeviceInfo Returned value.
	 */
	public void onSuccess(@NonNull OneTouchDevice oneTouchDevice, @Nullable T oneTouchDeviceInfo) {

	}

	/**
	 * This completion method is called for on success for operations that dont return a value.
	 *
	 * @param oneTouchDevice The OneTouch device the operation was requested from.
	 */
	public void onSuccess(@NonNull OneTouchDevice oneTouchDevice) {

	}

	/**
	 * This completion method is called for on failure for operations that can not be fulfilled.
	 *
	 * @param oneTouchError The error
	 */
	public void onFailure(@NonNull OneTouchError oneTouchError) {

	}

	/**
	 * This completion method is called for on failure but records were retrieved
	 *
	 * @param oneTouchError The error
	 */
	public void onFailButRetrievedSomeRecords(@NonNull OneTouchError oneTouchError,
			@NonNull OneTouchDevice oneTouchDevice, @Nullable T oneTouchDeviceInfo) {

	}

}
