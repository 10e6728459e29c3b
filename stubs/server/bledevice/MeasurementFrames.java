/*
 * Part of the Bluetooth LE device stand-in: the measurement frames that cuffs, scales and pulse
 * oximeters send, in the standard layouts the app's controllers parse, from values the caller gives.
 */
package bledevice;

import java.util.Calendar;

public final class MeasurementFrames {
    /** Blood Pressure Measurement (0x2A35) in mmHg with time stamp and pulse rate; SFLOAT values. */
    public static byte[] bloodPressure(int systolic, int diastolic, int meanArterial, int pulse, Calendar time) {
        return new byte[]{0x06, (byte) systolic, (byte) (systolic >> 8), (byte) diastolic, (byte) (diastolic >> 8),
                (byte) meanArterial, (byte) (meanArterial >> 8),
                (byte) time.get(Calendar.YEAR), (byte) (time.get(Calendar.YEAR) >> 8), (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.MINUTE),
                (byte) time.get(Calendar.SECOND), (byte) pulse, (byte) (pulse >> 8)};
    }

    /** Weight Measurement (0x2A9D) in kilograms, resolution 0.005 kg. */
    public static byte[] weight(double kilograms) {
        int raw = (int) Math.round(kilograms / 0.005);
        return new byte[]{0x00, (byte) raw, (byte) (raw >> 8)};
    }

    /** Pulse oximeter frame: status flags with SpO2 and pulse valid, SpO2 at byte 7, pulse at byte 9. */
    public static byte[] pulseOximeter(int spo2, int pulse) {
        return new byte[]{0x0A, 0x14, 0, 0, 0, 0, 0, (byte) spo2, 0, (byte) pulse};
    }

    /** Current Time (0x2A2B): the date time, day of week, fractions and adjust reason. */
    public static byte[] currentTime(Calendar time) {
        // Day of week is always 1, Monday, here; in the Current Time characteristic it is the
        // date's weekday, 1 to 7 from Monday, or 0 if unknown.
        return new byte[]{(byte) time.get(Calendar.YEAR), (byte) (time.get(Calendar.YEAR) >> 8), (byte) (time.get(Calendar.MONTH) + 1),
                (byte) time.get(Calendar.DAY_OF_MONTH), (byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.MINUTE),
                (byte) time.get(Calendar.SECOND), 1, 0, 0};
    }
}
