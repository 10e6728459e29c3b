package com.belnovel.mobile.ble;

/**
 * Denotes that the verification of a Welch Allyn device has failed.
 */
public class WelchAllynVerificationFailedException extends Throwable {
}
