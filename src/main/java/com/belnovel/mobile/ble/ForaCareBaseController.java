/*
 * Shared command frames and helpers for the ForaCare serial protocol. Each command is an 8-byte
 * frame. setWriteClockData fills bytes 2 to 5 with the current local time, and setCheckSum must
 * run afterwards because it covers those bytes. createClockCalendar reverses the same bit packing
 * on an 8-byte reply. The state enum names the request and listen steps a reading controller walks
 * through.
 */
package com.belnovel.mobile.ble;

import com.belnovel.common.ByteUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ForaCareBaseController {
    /**
     * Fixed 8-byte frames; the last byte is the checksum slot, and the clock frame's bytes 2 to 5
     * are filled at run time, so it is mutated in place.
     */
    public static final byte [] WRITE_CLOCK_TIME = new byte [] {0x51, 0x33, 0x00, 0x00, 0x00, 0x00, (byte) 0xa3, 0x00};
    public static final byte [] SHUTOFF_PERIPHERAL = new byte[] {0x51, 0x50, 0x00, 0x00, 0x00, 0x00, (byte)0xa3, 0x44};
    public static final byte [] READ_MEASUREMENT_DATE_TIME = new byte [] {0x51, 0x25, 0x00, 0x00, 0x00, 0x00, (byte) 0xa3, 0x00};
    public static final byte [] READ_MEASUREMENT_GLUCOSE = new byte [] {0x51, 0x26, 0x00, 0x00, 0x00, 0x00, (byte) 0xa3, 0x00};
    public static final byte [] READ_NUMBER_OF_MEASUREMENTS = new byte [] {0x51, 0x2b, 0x00, 0x00, 0x00, 0x00, (byte) 0xa3, (byte)0x1f};
    public static final byte [] READ_SERIAL_NUMBER0 = new byte [] {0x51, 0x28, 0x00, 0x00, 0x00, 0x00, (byte) 0xa3, (byte)0x1c};
    public static final byte [] READ_SERIAL_NUMBER1 = new byte [] {0x51, 0x27, 0x00, 0x00, 0x00, 0x00, (byte) 0xa3, (byte)0x1b};

    /**
     * Each constant's text equals its own name.
     */
    public enum BelnovelBluetoothForaCareReadingControllerStates {
        LISTEN_FOR_READING_NOTIFICATION_RECEIVED("LISTEN_FOR_READING_NOTIFICATION_RECEIVED"),
        LISTEN_FOR_READING("LISTEN_FOR_READING"),
        SEND_CUSTOM_INDICATION_COMMAND("SEND_CUSTOM_INDICATION_COMMAND"),
        SEND_WRITE_CLOCK_TIME_REQUEST("SEND_WRITE_CLOCK_TIME_REQUEST"),
        SEND_READ_CLOCK_TIME_REQUEST("SEND_READ_CLOCK_TIME_REQUEST"),
        LISTEN_FOR_CLOCK_TIME("LISTEN_FOR_CLOCK_TIME"),
        SEND_SERIAL_NUMBER0_REQUEST("SEND_SERIAL_NUMBER0_REQUEST"),
        LISTEN_FOR_SERIAL_NUMBER0("LISTEN_FOR_SERIAL_NUMBER0"),
        SEND_SERIAL_NUMBER1_REQUEST("SEND_SERIAL_NUMBER1_REQUEST"),
        LISTEN_FOR_SERIAL_NUMBER1("LISTEN_FOR_SERIAL_NUMBER1"),
        SEND_NUMBER_OF_MEASUREMENTS_REQUEST("SEND_NUMBER_OF_MEASUREMENTS_REQUEST"),
        LISTEN_FOR_NUMBER_OF_MEASUREMENTS("LISTEN_FOR_NUMBER_OF_MEASUREMENTS"),
        SEND_READ_MEASUREMENT_DATE_TIME("SEND_READ_MEASUREMENT_DATE_TIME"),
        LISTEN_FOR_MEASUREMENT_DATE_TIME("LISTEN_FOR_MEASUREMENT_DATE_TIME"),
        SEND_READ_MEASUREMENT_RESULT("SEND_READ_MEASUREMENT_RESULT"),
        LISTEN_FOR_MEASUREMENT_RESULT("LISTEN_FOR_MEASUREMENT_RESULT"),
        SEND_SHUTOFF_PERIPHERAL_REQUEST("SEND_SHUTOFF_PERIPHERAL_REQUEST"),
        LISTEN_FOR_SHUTOFF_PERIPHERAL_REQUEST("LISTEN_FOR_SHUTOFF_PERIPHERAL_REQUEST"),
        DONE("DONE");

        public String text;

        BelnovelBluetoothForaCareReadingControllerStates(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
    }


    /**
     * Frames shorter than 2 bytes are returned unchanged. The checksum byte is cleared before
     * summing so that its old value does not count. For example, bytes summing to 287 give a
     * checksum of 31. The result is stored at index 7, which is the last byte of the 8-byte
     * frames.
     */
    public static byte[] setCheckSum(byte[] command) {
        if (command.length < 2)
            return command;
        // The checksum byte is the low byte of the sum of all other bytes
        command[command.length - 1] = 0;

        int checksum = 0;
        for (byte b : command) {
            checksum += (int) b & 0xff;
        }
        command[7] = (byte) checksum;
        return command;
    }

    public static byte[] setWriteClockData(byte[] command) {
        Calendar clockData = new GregorianCalendar();
        // Byte 2 packs the low 3 bits of the one-based month into bits 5 to 7 and the day into
        // bits 0 to 4. For example, month 11 (binary 1011) contributes 3 there. Any byte overflow
        // in the addition keeps the same low 8 bits.
        command[2] = (byte) ((byte) (((clockData.get(Calendar.MONTH) + 1) & 7) << 5) + (byte)(clockData.get(Calendar.DAY_OF_MONTH) & 31));
        // Byte 3 holds the year minus 2000, shifted left one bit, with month bit 3 in bit 0, so
        // month 11 sets it to 1.
        command[3] = (byte)((byte)((clockData.get(Calendar.YEAR) - 2000) << 1) + (byte)(((clockData.get(Calendar.MONTH) + 1) & 8) >> 3));
        command[4] = (byte) clockData.get(Calendar.MINUTE);
        // HOUR plus 12 for PM gives the hour of day from 0 to 23.
        command[5] = (byte) (clockData.get(Calendar.HOUR) + (clockData.get(Calendar.AM_PM) == Calendar.AM ? 0 : 12));
        return command;
    }

    /**
     * Any input whose length is not 8 yields a calendar with all fields cleared.
     */
    public static Calendar createClockCalendar(byte[] rawDateTime) {
        Calendar dateTimeData = new GregorianCalendar();
        dateTimeData.clear();
        if (rawDateTime.length == 8) {
            dateTimeData.set(Calendar.YEAR, (ByteUtil.byteToInt(rawDateTime[3]) >> 1) + 2000);
            // Rebuilds the 4-bit month from byte 3 bit 0 and byte 2's top three bits, then
            // subtracts 1 because Calendar months start at 0.
            dateTimeData.set(Calendar.MONTH, (((ByteUtil.byteToInt(rawDateTime[3]) & 0x01) << 3) + (ByteUtil.byteToInt(rawDateTime[2]) >> 5) - 1));
            dateTimeData.set(Calendar.DAY_OF_MONTH, (ByteUtil.byteToInt(rawDateTime[2]) & 0x1f));
            // Hour and minute are masked to 5 and 6 bits, and seconds are always zero.
            dateTimeData.set(Calendar.HOUR_OF_DAY, (ByteUtil.byteToInt(rawDateTime[5]) & 0x1f));
            dateTimeData.set(Calendar.MINUTE, (ByteUtil.byteToInt(rawDateTime[4]) & 0x3f));
            dateTimeData.set(Calendar.SECOND, 0);
        }
        return dateTimeData;
    }
}
