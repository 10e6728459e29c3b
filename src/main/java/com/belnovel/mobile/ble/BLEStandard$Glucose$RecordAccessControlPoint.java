package com.belnovel.mobile.ble;

public class BLEStandard$Glucose$RecordAccessControlPoint {
    /**
     * Opcode 1 with operator 6 asks the device to report its last stored record.
     */
    public static byte[] getLatestRecordCommand() {
        return new byte[] {1, 6};
    }
    public static byte[] getRecordsGreaterThanOrEqualCommand(int sequenceNumber) {
        // Operator 3 with filter type 1 requests records from the given sequence number on, sent
        // little-endian.
        return new byte[] {1, 3, 1, (byte)(0xff & sequenceNumber), (byte)(sequenceNumber >> 8)};
    }
}
