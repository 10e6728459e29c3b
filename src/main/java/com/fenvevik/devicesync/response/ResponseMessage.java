/*
 * Reads a reply given as its whole byte array: the byte at index 4 sets status, and only an OK
 * reply that passes Message.isValid yields a payload. isComplete compares the frame count from the
 * first frame's header with the frames received so far.
 */
package com.fenvevik.devicesync.response;

import com.fenvevik.devicesync.enumeration.OneTouchError;
import com.fenvevik.devicesync.exception.DeviceSyncException;
import com.fenvevik.devicesync.enumeration.OperationResult;

public class ResponseMessage extends Message {

    public OperationResult status;

    public ResponseMessage(byte[] data) {
        super();

        this.data = data;
    }

    private void parseStatus() {
        if (data == null || data.length < 5) {
            return;
        }
        byte value = data[4];

        // Any other byte leaves status unchanged, which is null if it was never set.
        switch (value) {
            case 0x06: status = OperationResult.OK; break;
            case 0x07: status = OperationResult.NOT_AUTHORIZED; break;
            case 0x08: status = OperationResult.NOT_SUPPORTED; break;
            case 0x09: status = OperationResult.INVALID_PARAMETERS; break;
            case 0x0A: status = OperationResult.INSUFFICIENT_POWER; break;
            case 0x0F: status = OperationResult.FAILED; break;
        }
    }

    public byte[] extractPayload(byte[] input) throws DeviceSyncException {
        parseStatus();

        byte[] payload = null;

        if (isValid() && (status == OperationResult.OK) && data.length >= 8
                && input != null && input.length >= 8) {
            // The loop copies input from index 5 up to three bytes before the end, filling all
            // input.length - 8 slots; a 12-byte input gives indices 5 to 8.
            payload = new byte[input.length - 8];

            int count = 0;
            for (int i = 5; i < input.length - 3; i++) {
                payload[count] = input[i];
                count++;
            }
        }

        return payload;
    }

    public OneTouchError getError() {
        OneTouchError result = OneTouchError.OPERATION_FAILED;

        if (status == null) {
            return result;
        }

        // Every other status, OK included, stays OPERATION_FAILED.
        switch(status) {
            case INVALID_PARAMETERS: result = OneTouchError.INVALID_PARAMETER; break;
            case INSUFFICIENT_POWER: result = OneTouchError.INSUFFICIENT_POWER; break;
        }

        return result;
    }

    public boolean isComplete() {
        return commandCode == receivedFrames;
    }
}
