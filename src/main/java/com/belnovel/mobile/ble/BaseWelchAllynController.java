/*
 * Static helpers for one device family. They convert seconds counted from 2010-01-01 local time
 * into a Date, encode the current offset as a 5-byte command, and read a per-device password from
 * the peripheral's session data.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble2.RxBleDevice;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

public class BaseWelchAllynController {

    public static Date getDateFrom2010Offset(BigDecimal BigDecimalOffset) {
        // Only an offset equal to BigDecimal.ZERO in value and scale is rejected.
        if (BigDecimal.ZERO.equals(BigDecimalOffset)) {
            throw new IllegalStateException("tried to convert uninitialized measurement date");
        }

        // GregorianCalendar uses the default time zone, so the reference is local midnight.
        Date reference = new GregorianCalendar(2010,0, 1).getTime();
        long msTime = reference.getTime();
        // longValue drops any fraction; an offset of 60 gives 00:01:00 on the reference day.
        long seconds = BigDecimalOffset.longValue();
        long ms = seconds * 1000;
        long actualTime = msTime + ms;

        return new Date(actualTime);
    }

    public static byte[] getPasswordFromSessionData(BluetoothPeripheral peripheral, RxBleDevice device) {
        return getPasswordFromSessionData(peripheral, device.getBluetoothDevice());
    }

    public static byte[] getTimeOffset() {
        byte[] readings = (new byte[5]);
        readings[0] = 0x02; // leading byte
        Date ref = new GregorianCalendar(2010,0, 1).getTime();

        long curDelta = (new Date()).getTime() - ref.getTime();
        curDelta /= 1000;

        // The seconds are cast to int and written little-endian into bytes 1 to 4: an offset of
        // 0x12345678 becomes 0x78, 0x56, 0x34, 0x12.
        byte[] tmpval = ByteBuffer.allocate(4).putInt((int) curDelta).array();
        readings[1] = tmpval[3];
        readings[2] = tmpval[2];
        readings[3] = tmpval[1];
        readings[4] = tmpval[0];

        return readings;
    }

    public static byte[] getPasswordFromSessionData(BluetoothPeripheral peripheral, BluetoothDevice device) {
        byte[] password = null;

        // Session data is looked up by the device's MAC address.
        ConcurrentHashMap<String, Object> sessionData = peripheral.getSessionData(device.getAddress());

        if (sessionData != null) {
            Object value = sessionData.get("password");
            if (value != null) {
                // Returns null when there is no session data or no password entry; a
                // non-byte-array value makes this cast throw.
                password = (byte[]) value;
            }
        }

        return password;
    }
}
