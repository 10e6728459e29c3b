package com.belnovel.mobile.ble;

import com.belnovel.common.BelnovelLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class BLEStandard$DateTime {
    /**
     * A null date encodes the current time; year is little-endian, month is 1-based, e.g. 2024
     * becomes bytes 0xE8, 0x07.
     */
    public static byte[] get(Date dateToFormat) {
        Calendar date = Calendar.getInstance(Locale.getDefault());
        if(dateToFormat != null)
            date.setTime(dateToFormat);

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
            for(int i = 0; i < 7; i++) {
                if(format[i + index] != 0) {
                    hasValues = true;
                    break;
                }
            }

            if(hasValues) {
                Calendar date = Calendar.getInstance(Locale.getDefault());
                // Month byte 0 is clamped to January rather than becoming -1; milliseconds are
                // cleared next so equal inputs give equal dates.
                date.set((0xff & format[index]) + ((0xff & format[index + 1]) * 256), Math.max((0xff & format[index + 2]) - 1, 0), 0xff & format[index + 3], 0xff & format[index + 4], 0xff & format[index + 5], 0xff & format[index + 6]);
                date.set(Calendar.MILLISECOND, 0);
                return date.getTime();
            }
        } catch (IndexOutOfBoundsException e) {
            BelnovelLog.e(e);
        } catch (NullPointerException e) {
            BelnovelLog.e(e);
        }

        return null;
    }
}
