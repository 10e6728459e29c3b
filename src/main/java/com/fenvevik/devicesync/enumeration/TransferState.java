package com.fenvevik.devicesync.enumeration;

/**
 * These are the steps of a single packet exchange with the meter, from PENDING through to
 * COMPLETED or CANCELED.
 */
public enum TransferState
{
    // Transfer state for packet is yet to be determined
    PENDING,

    // Transfer state for Send the Transfer command to ICD.
    SEND_ICD_COMMAND,

    // Transfer state to wait for acknowledgement from meter
    WAITING_FOR_ACKNOWLEDGEMENT,

    // Transfer state to wait for response from meter
    WAITING_FOR_RESPONSE,

    // Transfer state to send the acknowledgement to meter and transfer succeeded
    SEND_ACKNOWLEDGEMENT_AND_SUCCEED,

    // Transfer state to send the acknowledgement to meter
    SEND_ACKNOWLEDGEMENT_AND_WAIT,

    // Transfer state to send the acknowledgement for fail command to meter
    SEND_ACKNOWLEDGEMENT_AND_FAIL,

    // Transfer is completed.
    COMPLETED,

    // Transfer was canceled.
    CANCELED;
}
