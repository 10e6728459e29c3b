/*
 * Decodes and encodes Bluetooth GATT characteristic values for blood pressure, glucose with its
 * context and record access commands, heart rate, weight and current time. Each parser starts at
 * the flags byte and walks an index past every field the flags declare present; most fill a
 * caller-owned object in place, logging and swallowing out-of-bounds or null failures. Util
 * supplies the little-endian integer and SFLOAT/FLOAT decoding that all parsers share, and
 * DateTime the seven-byte date layout used in both directions. The toRecord methods turn a parsed
 * measurement into the SDK's record types for one peripheral.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import androidx.annotation.NonNull;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BLEStandard {
    public static class BloodPressureService {
        /**
         * Holds one blood pressure reading; pressures are always kept in mmHg and status collects one
         * entry per decoded status flag.
         */
        public static class Measurement {
            public BigDecimal diastolic;
            public BigDecimal systolic;
            public BigDecimal meanArterialPressure;
            public Date timestamp;
            public BigDecimal pulseRate;
            /**
             * Filled only when flag bit 4 is set, so it is empty otherwise and never null.
             */
            public final List<Status> status;

            public Measurement() {
                this.status = new ArrayList<>();
            }

            /**
             * Fills bpm in place from a characteristic value; a short or null array is logged and leaves
             * whatever fields were already set.
             */
            public static void parse(byte[] data, Measurement bpm) {
                try {
                    // Reading the flags first means an empty array throws at once and the catch
                    // below logs it with nothing filled.
                    byte flags = data[0];
                    // Bit 0 clear means the pressures are already in mmHg and are kept as decoded,
                    // e.g. SFLOAT bytes 0x78 0x00 at offset 1 give systolic 120.
                    if((flags & 0x01) == 0) {
                        bpm.systolic = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
                        bpm.diastolic = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
                        bpm.meanArterialPressure = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);
                    } else {
                        // kPa to mmHg
                        BigDecimal pressureMulti = new BigDecimal("7.500617");
                        // A kPa value of 16 becomes 16 × 7.500617 = 120.009872 mmHg.
                        bpm.systolic = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 1).multiply(pressureMulti);
                        bpm.diastolic = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 3).multiply(pressureMulti);
                        bpm.meanArterialPressure = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, 5).multiply(pressureMulti);
                    }

                    // The fixed part is flags plus three SFLOATs, so optional fields start at 7 and each
                    // present field moves the index past its size.
                    int index = 7;
                    if((flags & 0x02) != 0) {
                        // DateTime.parse uses bytes 7 to 13 here, and an all-zero date there falls
                        // back to the current time as well.
                        bpm.timestamp = DateTime.parse(index, data);
                        index += 7;
                    } else {
                        // Without a device timestamp the reading is stamped with the phone's current time.
                        bpm.timestamp = Calendar.getInstance(Locale.getDefault()).getTime();
                    }

                    if((flags & 0x04) != 0) {
                        // With a timestamp present the pulse rate sits at bytes 14 and 15; with
                        // flags 0x04 alone it moves up to bytes 7 and 8.
                        bpm.pulseRate = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, index);
                        index += 2;
                    }

                    // This field is one byte and is skipped, not stored, but must still advance the index
                    // so the status byte is found.
                    if((flags & 0x08) != 0) {
                        index++;
                    }

                    if((flags & 0x10) != 0) {
                        // With flags 0x1E (timestamp, pulse, skipped byte and status) the status
                        // byte is at 7 + 7 + 2 + 1 = 17.
                        byte status = data[index];
                        // Each of these bits adds exactly one of two opposite statuses, so a
                        // status byte always yields movement, cuff and regularity entries, even
                        // when all its bits are clear.
                        bpm.status.add((status & 0x01) == 0 ? Status.NO_MOVEMENT: Status.MOVEMENT);
                        bpm.status.add((status & 0x02) == 0 ? Status.CUFF_FIT: Status.CUFF_LOOSE);
                        bpm.status.add((status & 0x04) == 0 ? Status.PULSE_REGULAR: Status.PULSE_IRREGULAR);
                        // pulse rate range is held in bits 3 and 4
                        switch((status & 0x18) >> 3) {
                            // e.g. status 0x08 gives (0x08 & 0x18) >> 3 = 1, PULSE_TOO_HIGH; the
                            // value 3 matches no case, so no pulse range entry is added.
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
                    // A packet cut short stops at the first missing byte; fields and status
                    // entries set before it stay, so a half-filled bpm can remain.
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
                // The bounds are exclusive, e.g. systolic 300 or diastolic 0 fails while 299.9
                // over 0.1 passes; compareTo ignores scale, so 120.0 equals 120.
                return (systolic != null &&
                        diastolic != null &&
                        pulseRate != null &&
                        systolic.compareTo(new BigDecimal("300")) < 0 &&
                        systolic.compareTo(BigDecimal.ZERO) > 0 &&
                        diastolic.compareTo(BigDecimal.ZERO) > 0 &&
                        diastolic.compareTo(new BigDecimal("250")) < 0);
            }

            public Biometrics toRecord(BluetoothPeripheral device) {
                // toRecord does not call isValid, so an invalid reading still becomes a record;
                // the pulse rate goes into the resting heart rate.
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
    }

    // Current Time service helpers
    public static class CurrentTimeService {
        /**
         * Encodes the phone's current local time in the 7-byte date layout.
         */
        public static byte[] getCurrentTime() {
            // Local time, not UTC, because DateTime.get reads a Calendar in the default time zone.
            return DateTime.get(new Date());
        }
    }

    /**
     * The seven-byte date codec shared by the blood pressure, glucose and weight parsers and by
     * the current time encoder.
     */
    public static final class DateTime {
        /**
         * A null date encodes the current time; year is little-endian, month is 1-based, e.g. 2024
         * becomes bytes 0xE8, 0x07.
         */
        public static byte[] get(Date dateToFormat) {
            // Calendar.getInstance uses the default time zone, so the bytes carry local wall-clock
            // time with no zone information.
            Calendar date = Calendar.getInstance(Locale.getDefault());
            if(dateToFormat != null)
                date.setTime(dateToFormat);

            // The layout is year low byte, year high byte, month, day, hour, minute, second;
            // Calendar months start at 0, hence the +1.
            return new byte[] {
                    (byte)(0xff & date.get(Calendar.YEAR)),
                    (byte)((0xff00 & date.get(Calendar.YEAR)) >> 8),
                    (byte)(date.get(Calendar.MONTH) + 1),
                    (byte)(date.get(Calendar.DAY_OF_MONTH)),
                    (byte)(date.get(Calendar.HOUR_OF_DAY)),
                    (byte)(date.get(Calendar.MINUTE)),
                    (byte)(date.get(Calendar.SECOND))
            };
        }

        // falls back to the current time when no date is present
        public static Date parse(int index, byte[] format) {
            // Null here covers both an all-zero date and an array too short for seven bytes, and
            // both fall back.
            Date parseDate = parseOrNull(index, format);
            if(parseDate != null)
                return parseDate;

            return Calendar.getInstance(Locale.getDefault()).getTime();
        }

        /**
         * Returns null when all seven bytes are zero, meaning the device sent no date, or when the
         * array is too short.
         */
        public static Date parseOrNull(int index, byte[] format) {
            try {
                boolean hasValues = false;
                // Only a fully zero seven-byte block counts as no date; a single nonzero byte,
                // even in the seconds, parses as a real date.
                for(int i = 0; i < 7; i++) {
                    if(format[i + index] != 0) {
                        hasValues = true;
                        break;
                    }
                }

                if(hasValues) {
                    // The calendar is lenient by default, so an out-of-range byte such as day 32
                    // rolls into the next month instead of throwing; the year is the low byte plus
                    // the high byte times 256.
                    Calendar date = Calendar.getInstance(Locale.getDefault());
                    // Month byte 0 is clamped to January rather than becoming -1; milliseconds are
                    // cleared next so equal inputs give equal dates.
                    date.set((0xff & format[index]) + ((0xff & format[index + 1]) * 256), Math.max((0xff & format[index + 2]) - 1, 0), 0xff & format[index + 3], 0xff & format[index + 4], 0xff & format[index + 5], 0xff & format[index + 6]);
                    date.set(Calendar.MILLISECOND, 0);
                    return date.getTime();
                }
            } catch (IndexOutOfBoundsException e) {
                // A block that runs past the end of the array is logged and treated as no date.
                BelnovelLog.e(e);
            } catch (NullPointerException e) {
                BelnovelLog.e(e);
            }

            return null;
        }
    }

    /**
     * Glucose arrives as separate measurement and context packets, and GlucoseReading joins the
     * two by sequence number before toRecord.
     */
    public static class Glucose {
        /**
         * Pairs a glucose measurement with its optional context; ordering uses the measurement's sequence
         * number.
         */
        public static class GlucoseReading implements Comparable<GlucoseReading> {
            /**
             * Copied from the measurement at construction, so it stays fixed even if the public
             * measurement field is later replaced.
             */
            public final int sequenceNumber;
            public Measurement measurement;
            /**
             * May be null, and toRecord then writes no event or meal relationship.
             */
            public MeasurementContext context;

            /**
             * The measurement must be non-null here because its sequence number is read at once.
             */
            public GlucoseReading(Measurement measurement, MeasurementContext context) {
                this.measurement = measurement;
                this.sequenceNumber = measurement.sequenceNumber;
                this.context = context;
            }

            /**
             * A context only counts when its sequence number matches, so a stale context from another
             * reading makes the pair invalid.
             */
            public boolean isValid() {
                if(measurement == null) return false;

                // e.g. measurement 42 with context 42 is valid, while with context 41 or no
                // context it is not, unless skipContext is set.
                return (measurement.skipContext || (this.context != null && this.measurement.sequenceNumber == this.context.sequenceNumber));
            }

            public Diabetes toRecord(BluetoothPeripheral device) {
                Diabetes diabetes = new Diabetes(device);
                // Glucose and unit pass through unconverted, in whichever unit the flags chose.
                diabetes.setBloodGlucoseWithUnit(this.measurement.glucose, this.measurement.unit);
                diabetes.setTimestamp(this.measurement.date);

                // NONE and IN_RANGE are defaults and are not written, leaving the record's own defaults.
                if(!this.measurement.skipContext && this.context != null) {
                    if(this.context.event != Diabetes.Event.NONE)
                        diabetes.setEvent(this.context.event);
                    if(this.context.mealRelationship != Diabetes.MealRelationship.NONE)
                        diabetes.setMealRelationship(this.context.mealRelationship);
                }
                // outOfRange is null when the packet had no status field, and that null is also
                // handed to setOutOfRange.
                if(this.measurement.outOfRange != Diabetes.OutOfRange.IN_RANGE)
                    diabetes.setOutOfRange(this.measurement.outOfRange);

                return diabetes;
            }

            /**
             * Ascending order, e.g. 5 sorts before 7 because 5 - 7 is negative.
             */
            @Override
            public int compareTo(GlucoseReading another) {
                // Sequence numbers are at most 16 bits, so the subtraction cannot overflow.
                return this.sequenceNumber - another.sequenceNumber;
            }
        }

        /**
         * Sorts readings by descending sequence number, newest first.
         */
        public static class GlucoseReadingComparator implements Comparator<GlucoseReading> {
            public GlucoseReadingComparator() {
            }

            @Override
            public int compare(GlucoseReading left, GlucoseReading right) {
                // Swapping the arguments reverses the natural order, e.g. 7 sorts before 5.
                return right.compareTo(left);
            }
        }

        public static class Measurement {
            /**
             * True when flag bit 4 is clear, and GlucoseReading then needs no matching context.
             */
            public boolean skipContext;
            public int sequenceNumber;
            public Date date;
            public Unit.Glucose unit;
            public BigDecimal glucose;
            /**
             * Stays null unless the packet has a status field.
             */
            public Diabetes.OutOfRange outOfRange;

            public Measurement() { }

            /**
             * Fills measurement in place; on a short array later fields keep their prior values.
             */
            public static void parse(byte[] data, Measurement measurement) {
                try {
                    byte flags = data[0];
                    int index = 1;
                    // A little-endian 16-bit value at bytes 1 and 2, e.g. 0x2A 0x01 gives 42 + 256
                    // = 298; a packet under three bytes makes the read return null and the
                    // intValue call fail into the catch below.
                    measurement.sequenceNumber = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, index).intValue();
                    index += 2;
                    // The base time always occupies 7 bytes after the 2-byte sequence number, at offset 3.
                    measurement.date = DateTime.parse(index, data);
                    index += 7;

                    // Bit 0 adds a signed minute offset at bytes 10 and 11, e.g. -60 moves the
                    // time back 3,600,000 ms.
                    if((flags & 0x01) != 0) {
                        // time offset in minutes
                        measurement.date.setTime(measurement.date.getTime() + Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SINT16, index).multiply(new BigDecimal(60000)).longValue());
                        index += 2;
                    }

                    // Bit 1 means a concentration SFLOAT and a type-location byte follow, at bytes
                    // 10 to 12, or 12 to 14 after a time offset; without it glucose and unit keep
                    // their earlier values, which are null on a new object.
                    if((flags & 0x02) != 0) {
                        // Bit 2 selects the unit: clear means kg/L, set means mol/L.
                        if((flags & 0x04) == 0) measurement.unit = Unit.Glucose.KGL;
                        else measurement.unit = Unit.Glucose.MOLL;
                        measurement.glucose = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_SFLOAT, index);
                        index += 2;

                        //type and location
                        index++;
                    }

                    if((flags & 0x08) != 0) {
                        // The status byte follows the optional fields, e.g. index 13 with a
                        // concentration but no offset, or 15 with both.
                        byte status = data[index];
                        // HIGH wins when both bits are set, because it is tested first.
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

        /**
         * Defaults mean "nothing reported", matching what GlucoseReading.toRecord skips.
         */
        public static final class MeasurementContext {
            public int sequenceNumber = -1;
            public Diabetes.MealRelationship mealRelationship = Diabetes.MealRelationship.NONE;
            public Diabetes.Event event = Diabetes.Event.NONE;
            public Diabetes.OutOfRange outOfRange = Diabetes.OutOfRange.IN_RANGE;

            public MeasurementContext() { }

            /**
             * sequenceNumber stays -1 if parsing fails early, so it never matches a measurement.
             */
            public static void parse(byte[] data, MeasurementContext measurement) {
                try {
                    byte flags = data[0];
                    int index = 1;
                    // The same 16-bit little-endian layout as the measurement's, which is what
                    // lets GlucoseReading pair the two.
                    measurement.sequenceNumber = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, index).intValue();
                    index += 2;

                    // extended flags
                    if((flags & 0x80) != 0) index++;

                    // carbohydrate id and value
                    if((flags & 0x01) != 0) {
                        // These three bytes are skipped, not read; with extended flags too, the
                        // meal byte moves from index 6 to 7.
                        index += 3;
                    }

                    if((flags & 0x02) != 0) {
                        // Unknown meal codes map to NONE rather than failing.
                        switch(data[index]) {
                            case 0x01:
                                measurement.mealRelationship = Diabetes.MealRelationship.BEFORE;
                                break;
                            case 0x02:
                                measurement.mealRelationship = Diabetes.MealRelationship.AFTER;
                                break;
                            case 0x03:
                                measurement.mealRelationship = Diabetes.MealRelationship.FASTING;
                                break;
                            case 0x04:
                                measurement.mealRelationship = Diabetes.MealRelationship.RANDOM;
                                break;
                            default:
                                measurement.mealRelationship = Diabetes.MealRelationship.NONE;
                                break;
                        }
                    }

                    if((flags & 0x08) != 0) {
                        measurement.event = Diabetes.Event.EXERCISE;
                    }

                    // When both event bits are set, MEDICATION wins because it is applied last.
                    if((flags & 0x10) != 0) {
                        measurement.event = Diabetes.Event.MEDICATION;
                    }
                } catch(IndexOutOfBoundsException e) {
                    // Fields set before the failure stay, so a context can carry a valid sequence
                    // number while missing its later fields.
                    BelnovelLog.e(e);
                } catch(NullPointerException e) {
                    BelnovelLog.e(e);
                }
            }
        }

        /**
         * Builds the byte commands that request stored readings, either the last one or those from
         * a sequence number on.
         */
        public static class RecordAccessControlPoint {
            /**
             * Opcode 1 with operator 6 asks the device to report its last stored record.
             */
            public static byte[] getLatestRecordCommand() {
                return new byte[] {1, 6};
            }
            /**
             * e.g. sequence 300 gives bytes 1, 3, 1, 0x2C, 0x01; only the low 16 bits are sent.
             */
            public static byte[] getRecordsGreaterThanOrEqualCommand(int sequenceNumber) {
                // Operator 3 with filter type 1 requests records from the given sequence number on, sent
                // little-endian.
                return new byte[] {1, 3, 1, (byte)(0xff & sequenceNumber), (byte)(sequenceNumber >> 8)};
            }
        }
    }

    public static class HeartRateService {
        // Heart Rate service measurement
        public static class Measurement {
            /**
             * Never returns null; any failure gives zero.
             */
            @NonNull
            public static BigDecimal parse(byte[] data) {
                try {
                    // Flag bit 0 chooses an 8-bit or 16-bit heart rate at offset 1.
                    if((data[0] & 0x01) == 0) {
                        // e.g. flags 0x00 with byte 0x48 gives 72; a missing byte makes the read
                        // return null, and zero is returned below.
                        BigDecimal bpm = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        if(bpm != null) {
                            return bpm;
                        }
                    } else {
                        // e.g. flags 0x01 with bytes 0x2C 0x01 gives 300.
                        BigDecimal bpm = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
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
    }

    /**
     * Byte-level readers shared by all parsers; multi-byte values are little-endian unless the
     * reverse overload swaps them first.
     */
    public static class Util {
        /**
         * SFLOAT: 12-bit signed mantissa and 4-bit signed exponent, e.g. 0x78 0xF0 gives 120 × 10^-1 =
         * 12.0.
         */
        public static BigDecimal bytesToBigDecimal(byte lsb, byte msb) {
            // The low nibble of msb supplies the top four mantissa bits and lsb the lower eight.
            int mantissa = ((unsignedByteToInt(msb) & 0x0F) << 8) + unsignedByteToInt(lsb);
            mantissa = unsignedToSigned(mantissa, 12);
            // The high nibble becomes the exponent, e.g. msb 0x20 gives exponent 2, so mantissa 5
            // means 500.
            int exponent = unsignedByteToInt(msb) >> 4;
            exponent = unsignedToSigned(exponent, 4);

            return new BigDecimal(mantissa).movePointRight(exponent);
        }

        /**
         * FLOAT: 24-bit signed mantissa and the top byte as a signed decimal exponent.
         */
        public static BigDecimal bytesToBigDecimal(byte lsb, byte midb, byte midmsb, byte msb) {
            // The three low bytes form the mantissa; the fourth is zeroed here so it does not
            // enter the value.
            int mantissa = unsignedBytesToInt(lsb, midb, midmsb, (byte)0);
            // Java bytes are signed, so the exponent byte is already a signed power of ten, e.g.
            // 0xFE gives -2.
            int exponent = msb;
            mantissa = unsignedToSigned(mantissa, 24);
            return new BigDecimal(mantissa).movePointRight(exponent);
        }

        /**
         * Returns null when the value would run past the end of the array; the low nibble of the
         * format code is its byte length.
         */
        public static Integer getIntValue(int formatType, int offset, byte[] value) {
            int type = getTypeLen(formatType);
            // e.g. UINT16 at offset 3 needs five bytes, so a four-byte array returns null.
            if (((offset + type) > value.length)) {
                return null;
            }

            switch (formatType) {
                case BluetoothGattCharacteristic.FORMAT_UINT8:
                    return unsignedByteToInt(value[offset]);
                case BluetoothGattCharacteristic.FORMAT_SINT8:
                    return unsignedToSigned(unsignedByteToInt(value[offset]), 8);
                case BluetoothGattCharacteristic.FORMAT_UINT16:
                    return unsignedBytesToInt(value[offset], value[offset + 1]);
                case BluetoothGattCharacteristic.FORMAT_SINT16:
                    return unsignedToSigned(unsignedBytesToInt(value[offset], value[offset + 1]), 16);
                case BluetoothGattCharacteristic.FORMAT_UINT32:
                    return unsignedBytesToInt(value[offset], value[offset + 1], value[offset + 2], value[offset + 3]);
                case BluetoothGattCharacteristic.FORMAT_SINT32:
                    return unsignedToSigned(unsignedBytesToInt(value[offset], value[offset + 1], value[offset + 2], value[offset + 3]), 32);
            }

            // Float format codes and unknown codes also come back null here.
            return null;
        }

        public static BigDecimal getBigDecimalValue(int formatType, int offset, byte[] value) {
            switch(formatType) {
                // Unlike getIntValue there is no length check, so a short array throws
                // ArrayIndexOutOfBoundsException, which the measurement parsers catch.
                case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                    return bytesToBigDecimal(value[offset], value[offset + 1]);
                case BluetoothGattCharacteristic.FORMAT_FLOAT:
                    return bytesToBigDecimal(value[offset], value[offset + 1], value[offset + 2], value[offset + 3]);
            }

            return null;
        }

        /**
         * Integers come back with trailing zeros stripped, e.g. 120 becomes 1.2E+2 in scientific
         * form but still compares equal to 120.
         */
        public static BigDecimal readBigDecimalFromCharacteristic(byte[] data, int format, int offset) {
            try {
                switch(format) {
                    case BluetoothGattCharacteristic.FORMAT_UINT8:
                    case BluetoothGattCharacteristic.FORMAT_UINT16:
                    case BluetoothGattCharacteristic.FORMAT_UINT32:
                    case BluetoothGattCharacteristic.FORMAT_SINT8:
                    case BluetoothGattCharacteristic.FORMAT_SINT16:
                    case BluetoothGattCharacteristic.FORMAT_SINT32:
                        // A null from getIntValue throws here, is logged and turns into a null result.
                        return new BigDecimal(getIntValue(format, offset, data)).stripTrailingZeros();
                    case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                    case BluetoothGattCharacteristic.FORMAT_FLOAT:
                        return getBigDecimalValue(format, offset, data);
                    default:
                        // Unsupported format codes read as zero rather than null.
                        return new BigDecimal("0").stripTrailingZeros();
                }
            } catch(NullPointerException e) {
                BelnovelLog.e(e);
            }

            return null;
        }

        public static BigDecimal readBigDecimalFromCharacteristic(BluetoothGattCharacteristic characteristic, int format, int offset) {
            return readBigDecimalFromCharacteristic(characteristic, format, offset, false);
        }

        public static BigDecimal readBigDecimalFromCharacteristic(BluetoothGattCharacteristic characteristic, int format, int offset, boolean reverse) {
            // A null value from the characteristic ends in a logged null result.
            return readBigDecimalFromCharacteristic(characteristic.getValue(), format, offset, reverse);
        }

        /**
         * reverse swaps the bytes in place, so the caller's array is changed and a second read with
         * reverse flips them back.
         */
        public static BigDecimal readBigDecimalFromCharacteristic(byte[] data, int format, int offset, boolean reverse) {
            try {
                // e.g. UINT16 bytes 0x01 0x2C are swapped to 0x2C 0x01 and read as 300, so
                // big-endian fields decode correctly.
                if(reverse) {
                    byte temp;
                    switch(format) {
                        case BluetoothGattCharacteristic.FORMAT_UINT16:
                        case BluetoothGattCharacteristic.FORMAT_SINT16:
                        case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                            temp = data[offset];
                            data[offset] = data[offset + 1];
                            data[offset + 1] = temp;
                            break;
                        case BluetoothGattCharacteristic.FORMAT_UINT32:
                        case BluetoothGattCharacteristic.FORMAT_SINT32:
                        case BluetoothGattCharacteristic.FORMAT_FLOAT:
                            temp = data[offset];
                            data[offset] = data[offset + 3];
                            data[offset + 3] = temp;
                            temp = data[offset + 1];
                            data[offset + 1] = data[offset + 2];
                            data[offset + 2] = temp;
                            break;
                    }
                }

                return readBigDecimalFromCharacteristic(data, format, offset);
            } catch(NullPointerException e) {
                BelnovelLog.e(e);
            }

            return null;
        }

        /**
         * e.g. a format code of 0x12 gives a length of 2.
         */
        public static int getTypeLen(int formatType) {
            return formatType & 0xF;
        }

        public static int unsignedByteToInt(byte b) {
            // Masking removes sign extension, e.g. (byte) 0xC8, which is -56, gives 200.
            return (int) b & 0xFF;
        }

        public static int unsignedBytesToInt(byte b0, byte b1) {
            // Little-endian with b0 least significant, e.g. 0x2C, 0x01 gives 44 + 256 = 300.
            return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8);
        }

        public static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
            return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8)
                    + (unsignedByteToInt(b2) << 16) + (unsignedByteToInt(b3) << 24));
        }

        /**
         * Two's complement over size bits, e.g. 0xFFF with size 12 gives -1.
         */
        public static int unsignedToSigned(int unsigned, int size) {
            // Shift binds looser than minus, so 1 << size - 1 is 1 << (size - 1); when that top
            // bit is set, the lower bits are taken from 2^(size-1) and negated, e.g. 0x800 with
            // size 12 gives -2048 and 0x7FF stays 2047.
            if ((unsigned & (1 << size - 1)) != 0) {
                unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
            }

            return unsigned;
        }
    }

    public static class WeightService {
        // Weight Scale service measurement
        public static class Measurement {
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
            public static Measurement parse(byte[] data) {
                Measurement measurement = new Measurement();
                byte flags = data[0];

                // Bit 0 picks the unit, and with it the scale that toRecord applies later.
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
                // The raw weight is at bytes 1 and 2, e.g. 0xB0 0x36 gives 14000; a packet shorter
                // than three bytes leaves weight null instead of throwing, since getIntValue
                // checks bounds.
                measurement.weight = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, index);
                index += 2;

                if(measurement.hasDate) {
                    // The date takes bytes 3 to 9, so any user id or height field starts at 10.
                    measurement.date = DateTime.parse(index, data);
                    index += 7;
                }
                if(measurement.hasUserId) {
                    // The user id is read and discarded; only one byte is skipped.
                    Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, index);
                    index++;
                }
                if(measurement.hasHeight) {
                    // BMI comes before height, two bytes each, e.g. with date and user id present
                    // BMI is at 11 and height at 13.
                    measurement.bmi = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, index);
                    index += 2;
                    measurement.height = Util.readBigDecimalFromCharacteristic(data, BluetoothGattCharacteristic.FORMAT_UINT16, index);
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
                    // e.g. raw 15432 in pounds becomes 154.32 lb.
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
    }
}
