package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.Date;

// Weight Scale service measurement
public class BLEStandard$WeightService$Measurement {
    public Unit.Weight unit;
    public boolean hasHeight = false;
    public boolean hasUserId = false;
    public boolean hasDate = false;
    public BigDecimal weight;
    public BigDecimal bmi;
    public BigDecimal height;
    public Date date;

    /**
     * Unlike the other parsers this one is not guarded, so a short array can throw.
     */
    public static BLEStandard$WeightService$Measurement parse(byte[] data) {
        BLEStandard$WeightService$Measurement measurement = new BLEStandard$WeightService$Measurement();
        byte flags = data[0];
        
        if((flags & 0x01) == 0) {
            measurement.unit = Unit.Weight.Kilograms;
        } else {
            measurement.unit = Unit.Weight.Pounds;
        }

        // Fields appear in flag order after the 2-byte weight at offset 1; the index must follow
        // that order.
        measurement.hasDate = (flags & 0x02) > 0;
        measurement.hasUserId = (flags & 0x04) > 0;
        measurement.hasHeight = (flags & 0x08) > 0;

        int index = 1;
        // 18 = UINT16
        measurement.weight = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 18, index);
        index += 2;

        if(measurement.hasDate) {
            measurement.date = BLEStandard$DateTime.parse(index, data);
            index += 7;
        }
        if(measurement.hasUserId) {
            // The user id is read and discarded; only one byte is skipped.
            BLEStandard$Util.readBigDecimalFromCharacteristic(data, 18, index);
            index++;
        }
        if(measurement.hasHeight) {
            measurement.bmi = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 18, index);
            index += 2;
            measurement.height = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 18, index);
        }

        return measurement;
    }

    /**
     * Scales the raw weight and overwrites the field, so calling this twice scales it twice.
     */
    public Weight toRecord(BluetoothPeripheral device) {
        Weight w = new Weight(device);
        if(unit == Unit.Weight.Kilograms) {
            // Kilogram units are 0.005 kg: raw 14000 becomes 70 kg; pound units are 0.01 lb.
            weight = weight.multiply(new BigDecimal("5")).movePointLeft(3).stripTrailingZeros();
        } else {
            weight = weight.movePointLeft(2).stripTrailingZeros();
        }
        w.setWeightWithUnit(weight, unit);
        if(hasDate && date != null) {
            w.setTimestamp(date);
        }

        if(hasHeight) {
            // Height and BMI are stored in tenths, e.g. 1750 becomes 175.0.
            w.setHeight(height.movePointLeft(1));
            w.setBmi(bmi.movePointLeft(1));
        }

        return w;
    }
}
