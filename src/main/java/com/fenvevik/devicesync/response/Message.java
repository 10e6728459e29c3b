/*
 * Holds a message as one byte array, either assembled from received frames by addFrame or set
 * directly by a subclass, and checks its framing. A valid message has start byte 0x02, a length
 * byte at index 1 equal to the whole length, end byte 0x03 three bytes from the end, and a
 * trailing two-byte CRC over everything before it.
 */
package com.fenvevik.devicesync.response;

import com.fenvevik.devicesync.checksum.Crc16;
import com.fenvevik.devicesync.util.BitUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class Message {

    public byte commandCode;
    public int totalFrames;

    public byte[] data = null;
    public int receivedFrames = 0;
    public ArrayList<Frame> frames = new ArrayList<>();

    public Message() {
        setTotalFrames(1);
    }

    public void setTotalFrames(int totalFrames) {
        this.totalFrames = totalFrames;
    }

    /**
     * Each frame's header byte is dropped and the rest is appended. The first frame's header is
     * kept in commandCode, so for a begin frame it holds the frame count. After
     * resetReceivedFrames, the next frame starts data afresh.
     */
    public void addFrame(Frame f) {
        receivedFrames++;

        byte[] payload = f.getPayload();
        byte[] frameContent = payload.length > 0
                ? Arrays.copyOfRange(payload, 1, payload.length)
                : new byte[0];

        if (receivedFrames > 1) {
            byte[] newData = new byte[data.length + frameContent.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            System.arraycopy(frameContent, 0, newData, data.length, frameContent.length);
            data = newData;
        } else {
            if (payload.length > 0) {
                commandCode = payload[0];
            }
            data = frameContent;
        }
    }

    public byte[] getData() { return data; }

    public int calculateFrameCount() {
        // Each frame carries up to 19 data bytes, so 45 bytes give ceil(45 / 19.0) = 3, and null
        // or empty data gives 0.
        return (int) Math.ceil(getDataLength() / 19.0);
    }

    public boolean verifyChecksum() {
        if (getDataLength() < 2) {
            return false;
        }
        // The stored CRC is read low byte first, matching Crc16's output order.
        byte[] checksum = { data[data.length - 2], data[data.length - 1] };
        byte[] messageCheck = new byte[data.length - 2];
        System.arraycopy(data, 0, messageCheck, 0, messageCheck.length);

        Crc16 crc = new Crc16();

        return crc.checksumMatches(messageCheck, checksum);
    }

    public boolean hasEndMarker() {
        return getDataLength() >= 3 && data[data.length - 3] == (byte) 0x03;
    }

    public boolean hasValidLength() {
        if (getDataLength() < 2) {
            return false;
        }
        int byteLength = BitUtil.toUnsigned(data[1]);

        return data.length == byteLength;
    }

    public boolean hasStartMarker() {
        return getDataLength() > 0 && data[0] == (byte) 0x02;
    }

    public boolean isValid() {
        return hasStartMarker() && hasValidLength() && hasEndMarker() && verifyChecksum();
    }

    public int getDataLength() {
        return data != null ? data.length : 0;
    }

    public void resetReceivedFrames() { receivedFrames = 0; }

}
