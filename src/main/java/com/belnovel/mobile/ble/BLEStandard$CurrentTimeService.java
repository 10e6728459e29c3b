package com.belnovel.mobile.ble;

import java.util.Date;

// Current Time service helpers
public class BLEStandard$CurrentTimeService {
    /**
     * Encodes the phone's current local time in the 7-byte date layout.
     */
    public static byte[] getCurrentTime() {
        return BLEStandard$DateTime.get(new Date());
    }
}
