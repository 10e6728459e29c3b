package com.belnovel.mobile.ble;

import androidx.annotation.NonNull;

import com.belnovel.common.BelnovelLog;

import java.math.BigDecimal;

// Heart Rate service measurement
public class BLEStandard$HeartRateService$Measurement {
    /**
     * Never returns null; any failure gives zero.
     */
    @NonNull
    public static BigDecimal parse(byte[] data) {
        try {
            // Flag bit 0 chooses an 8-bit or 16-bit heart rate at offset 1.
            if((data[0] & 0x01) == 0) {
                // 17 = UINT8
                BigDecimal bpm = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 17, 1);
                if(bpm != null) {
                    return bpm;
                }
            } else {
                // 18 = UINT16
                BigDecimal bpm = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 18, 1);
                if(bpm != null) {
                    return bpm;
                }
            }
        } catch(Exception e) {
            BelnovelLog.e(e);
        }

        return BigDecimal.ZERO;
    }
}
