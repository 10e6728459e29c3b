package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.common.BelnovelLog;

import java.math.BigDecimal;

public class BLEStandard$Util {
    /**
     * SFLOAT: 12-bit signed mantissa and 4-bit signed exponent, e.g. 0x78 0xF0 gives 120 × 10^-1 =
     * 12.0.
     */
    public static BigDecimal bytesToBigDecimal(byte lsb, byte msb) {
        int mantissa = ((unsignedByteToInt(msb) & 0x0F) << 8) + unsignedByteToInt(lsb);
        mantissa = unsignedToSigned(mantissa, 12);
        int exponent = unsignedByteToInt(msb) >> 4;
        exponent = unsignedToSigned(exponent, 4);

        return new BigDecimal(mantissa).movePointRight(exponent);
    }

    /**
     * FLOAT: 24-bit signed mantissa and the top byte as a signed decimal exponent.
     */
    public static BigDecimal bytesToBigDecimal(byte lsb, byte midb, byte midmsb, byte msb) {
        int mantissa = unsignedBytesToInt(lsb, midb, midmsb, (byte)0);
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
        if (((offset + type) > value.length)) {
            return null;
        }

        switch (formatType) {
            case 17: // UINT8
                return unsignedByteToInt(value[offset]);
            case 33: // SINT8
                return unsignedToSigned(unsignedByteToInt(value[offset]), 8);
            case 18: // UINT16
                return unsignedBytesToInt(value[offset], value[offset + 1]);
            case 34: // SINT16
                return unsignedToSigned(unsignedBytesToInt(value[offset], value[offset + 1]), 16);
            case 20: // UINT32
                return unsignedBytesToInt(value[offset], value[offset + 1], value[offset + 2], value[offset + 3]);
            case 36: // SINT32
                return unsignedToSigned(unsignedBytesToInt(value[offset], value[offset + 1], value[offset + 2], value[offset + 3]), 32);
        }

        return null;
    }

    public static BigDecimal getBigDecimalValue(int formatType, int offset, byte[] value) {
        switch(formatType) {
            case 50: // SFLOAT
                return bytesToBigDecimal(value[offset], value[offset + 1]);
            case 52: // FLOAT
                return bytesToBigDecimal(value[offset], value[offset + 1], value[offset + 2], value[offset + 3]);
        }

        return null;
    }

    public static BigDecimal readBigDecimalFromCharacteristic(byte[] data, int format, int offset) {
        try {
            switch(format) {
                case 17:
                case 18:
                case 20:
                case 33:
                case 34:
                case 36:
                    // A null from getIntValue throws here, is logged and turns into a null result.
                    return new BigDecimal(getIntValue(format, offset, data)).stripTrailingZeros();
                case 50:
                case 52:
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
        return readBigDecimalFromCharacteristic(characteristic.getValue(), format, offset, reverse);
    }

    /**
     * reverse swaps the bytes in place, so the caller's array is changed and a second read with
     * reverse flips them back.
     */
    public static BigDecimal readBigDecimalFromCharacteristic(byte[] data, int format, int offset, boolean reverse) {
        try {
            if(reverse) {
                byte temp;
                switch(format) {
                    case 18:
                    case 34:
                    case 50:
                        temp = data[offset];
                        data[offset] = data[offset + 1];
                        data[offset + 1] = temp;
                        break;
                    case 20:
                    case 36:
                    case 52:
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

    public static int getTypeLen(int formatType) {
        return formatType & (int) 0xF;
    }

    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    public static int unsignedBytesToInt(byte b0, byte b1) {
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
        if ((unsigned & (1 << size - 1)) != 0) {
            unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
        }

        return unsigned;
    }
}
