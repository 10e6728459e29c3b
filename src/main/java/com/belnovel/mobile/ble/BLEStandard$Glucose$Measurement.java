package com.belnovel.mobile.ble;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;

import java.math.BigDecimal;
import java.util.Date;

public class BLEStandard$Glucose$Measurement {
    public boolean skipContext;
    public int sequenceNumber;
    public Date date;
    public Unit.Glucose unit;
    public BigDecimal glucose;
    public Diabetes.OutOfRange outOfRange;

    public BLEStandard$Glucose$Measurement() { }

    /**
     * Fills measurement in place; on a short array later fields keep their prior values.
     */
    public static void parse(byte[] data, BLEStandard$Glucose$Measurement measurement) {
        try {
            byte flags = data[0];
            int index = 1;
            // 18 = UINT16
            measurement.sequenceNumber = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 18, index).intValue();
            index += 2;
            // The base time always occupies 7 bytes after the 2-byte sequence number, at offset 3.
            measurement.date = BLEStandard$DateTime.parse(index, data);
            index += 7;

            if((flags & 0x01) != 0) {
                // time offset in minutes, 34 = SINT16
                measurement.date.setTime(measurement.date.getTime() + BLEStandard$Util.readBigDecimalFromCharacteristic(data, 34, index).multiply(new BigDecimal(60000)).longValue());
                index += 2;
            }

            if((flags & 0x02) != 0) {
                // Bit 2 selects the unit: clear means kg/L, set means mol/L.
                if((flags & 0x04) == 0) measurement.unit = Unit.Glucose.KGL;
                else measurement.unit = Unit.Glucose.MOLL;
                // 50 = SFLOAT
                measurement.glucose = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 50, index);
                index += 2;

                //type and location
                index++;
            }

            if((flags & 0x08) != 0) {
                byte status = data[index];
                if((status & 0x20) != 0) measurement.outOfRange = Diabetes.OutOfRange.HIGH;
                else if((status & 0x40) != 0) measurement.outOfRange = Diabetes.OutOfRange.LOW;
                else measurement.outOfRange = Diabetes.OutOfRange.IN_RANGE;
            }

            // Set last, so a packet cut short before here leaves skipContext at its previous
            // value.
            measurement.skipContext = ((flags & 0x10) == 0);
        } catch(IndexOutOfBoundsException e) {
            BelnovelLog.e(e);
        } catch(NullPointerException e) {
            BelnovelLog.e(e);
        }
    }
}
