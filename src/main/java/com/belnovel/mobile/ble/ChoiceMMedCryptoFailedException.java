package com.belnovel.mobile.ble;

/**
 * Represents an error when attempting to decrypt the characteristic data
 */
public class ChoiceMMedCryptoFailedException extends RuntimeException {
    /**
     * The raw bytes are accepted but not kept; only the message is stored.
     */
    public ChoiceMMedCryptoFailedException(String detailMessage, byte[] raw) {
        super(detailMessage);
    }
}
