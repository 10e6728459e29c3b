package com.belnovel.mobile.ble;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds one blood pressure reading; pressures are always kept in mmHg and status collects one
 * entry per decoded status flag.
 */
public class BLEStandard$BloodPressureService$Measurement {
    public BigDecimal diastolic;
    public BigDecimal systolic;
    public BigDecimal meanArterialPressure;
    public Date timestamp;
    public BigDecimal pulseRate;
    public final List<Status> status;

    public BLEStandard$BloodPressureService$Measurement() {
        this.status = new ArrayList<>();
    }

    /**
     * Fills bpm in place from a characteristic value; a short or null array is logged and leaves
     * whatever fields were already set.
     */
    public static void parse(byte[] data, BLEStandard$BloodPressureService$Measurement bpm) {
        try {
            byte flags = data[0];
            // 50 = SFLOAT
            if((flags & 0x01) == 0) {
                bpm.systolic = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 50, 1);
                bpm.diastolic = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 50, 3);
                bpm.meanArterialPressure = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 50, 5);
            } else {
                // kPa to mmHg
                BigDecimal pressureMulti = new BigDecimal("7.500617");
                // A kPa value of 16 becomes 16 × 7.500617 = 120.009872 mmHg.
                bpm.systolic = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 50, 1).multiply(pressureMulti);
                bpm.diastolic = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 50, 3).multiply(pressureMulti);
                bpm.meanArterialPressure = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 50, 5).multiply(pressureMulti);
            }

            // The fixed part is flags plus three SFLOATs, so optional fields start at 7 and each
            // present field moves the index past its size.
            int index = 7;
            if((flags & 0x02) != 0) {
                bpm.timestamp = BLEStandard$DateTime.parse(index, data);
                index += 7;
            } else {
                // Without a device timestamp the reading is stamped with the phone's current time.
                bpm.timestamp = Calendar.getInstance(Locale.getDefault()).getTime();
            }

            if((flags & 0x04) != 0) {
                bpm.pulseRate = BLEStandard$Util.readBigDecimalFromCharacteristic(data, 50, index);
                index += 2;
            }

            // This field is one byte and is skipped, not stored, but must still advance the index
            // so the status byte is found.
            if((flags & 0x08) != 0) {
                index++;
            }

            if((flags & 0x10) != 0) {
                byte status = data[index];
                bpm.status.add((status & 0x01) == 0 ? Status.NO_MOVEMENT: Status.MOVEMENT);
                bpm.status.add((status & 0x02) == 0 ? Status.CUFF_FIT: Status.CUFF_LOOSE);
                bpm.status.add((status & 0x04) == 0 ? Status.PULSE_REGULAR: Status.PULSE_IRREGULAR);
                // pulse rate range is held in bits 3 and 4
                switch((status & 0x18) >> 3) {
                    case 0: {
                        bpm.status.add(Status.PULSE_IN_RANGE);
                        break;
                    }
                    case 1: {
                        bpm.status.add(Status.PULSE_TOO_HIGH);
                        break;
                    }
                    case 2: {
                        bpm.status.add(Status.PULSE_TOO_LOW);
                        break;
                    }
                }
                bpm.status.add((status & 0x20) == 0 ? Status.PROPER_POSITION: Status.IMPROPER_POSITION);
            }
        } catch (IndexOutOfBoundsException e) {
            BelnovelLog.e(e);
        } catch (NullPointerException e) {
            BelnovelLog.e(e);
        }
    }

    /**
     * pulseRate is required even though it is optional in the packet; mean arterial pressure is
     * not checked.
     */
    public boolean isValid() {
        return (systolic != null &&
                diastolic != null &&
                pulseRate != null &&
                systolic.compareTo(new BigDecimal("300")) < 0 &&
                systolic.compareTo(BigDecimal.ZERO) > 0 &&
                diastolic.compareTo(BigDecimal.ZERO) > 0 &&
                diastolic.compareTo(new BigDecimal("250")) < 0);
    }

    public Biometrics toRecord(BluetoothPeripheral device) {
        Biometrics biometrics = new Biometrics(device);
        biometrics.setDiastolic(diastolic);
        biometrics.setSystolic(systolic);
        biometrics.setMeanArterialPressure(meanArterialPressure);
        biometrics.setRestingHeartrate(pulseRate);
        biometrics.setTimestamp(timestamp);

        return biometrics;
    }

    public enum Status {
        NO_MOVEMENT,
        MOVEMENT,
        CUFF_FIT,
        CUFF_LOOSE,
        PULSE_REGULAR,
        PULSE_IRREGULAR,
        PULSE_IN_RANGE,
        PULSE_TOO_HIGH,
        PULSE_TOO_LOW,
        PROPER_POSITION,
        IMPROPER_POSITION
    }
}
