/*
 * Unchecked exception that carries only the given message.
 */
package com.belnovel.mobile.ble;

public class RACPException extends RuntimeException {

    public RACPException(String message, byte[] extraData) {
        super(message);
    }


}
