/*
 * Has no default methods, so an implementer must handle both onSuccess overloads, failure, and a
 * partial failure that still carries the device and the value read.
 */
package com.fenvevik.devicesync.model;

import com.fenvevik.devicesync.enumeration.OneTouchError;

/**
 * The outcomes of a meter operation.
 */
public interface CompletionCallback<T> {

    void onSuccess(OneTouchDevice oneTouchDevice, T value);

    void onSuccess(OneTouchDevice oneTouchDevice);

    void onFailure(OneTouchError oneTouchError);

    void onFailButRetrievedSomeRecords(OneTouchError oneTouchError, OneTouchDevice oneTouchDevice, T value);
}
