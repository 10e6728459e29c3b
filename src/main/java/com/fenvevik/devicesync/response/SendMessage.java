/*
 * Wraps an outgoing payload in the format that Message checks, then cuts it into frames of one
 * header byte plus up to 19 data bytes. nextFrame hands the frames out in order, and rewind starts
 * the walk over.
 */
package com.fenvevik.devicesync.response;

import com.fenvevik.devicesync.checksum.Crc16;

public class SendMessage extends Message {

    public Frame currentFrame;
    public int frameCursor;

    public SendMessage(byte[] payload) {
        super();

        frameCursor = 0;

        // The message is three leading bytes, the payload, the end marker and two CRC bytes, so a
        // 4-byte payload gives 02 0A 00 p0 p1 p2 p3 03 c0 c1. The length byte equals the real
        // length only up to 255.
        int length = 3 + payload.length + 3;

        data = new byte[length];
        data[0] = 0x02;
        data[1] = (byte) length;
        data[2] = 0x00;

        int cursor = 3;
        for(byte b : payload) {
            data[cursor] = b;
            cursor++;
        }

        data[cursor] = 0x03;
        cursor++;

        // The CRC covers every byte but the last two, end marker included.
        byte[] dataChecksum = new byte[data.length - 2];
        System.arraycopy(data, 0, dataChecksum, 0, dataChecksum.length);

        Crc16 crc = new Crc16();
        byte[] computedChecksum = crc.computeChecksum(dataChecksum);

        data[cursor] = computedChecksum[0];
        cursor++;
        data[cursor] = computedChecksum[1];

        setTotalFrames(calculateFrameCount());

        for (int i = 0; i < totalFrames; i++) {
            byte[] frameBytes = getFrameChunk(i);
            Frame f = new Frame(frameBytes);
            frames.add(f);
        }
    }

    public byte[] getFrameChunk(int n) {
        int dataSize = 19;
        int frameCount = totalFrames;
        byte[] frameData = null;
        int frameDataSize = 0;

        if (n < frameCount) {
            int innerOffset = n * dataSize;
            frameDataSize = Math.min(getDataLength() - innerOffset, dataSize);
            frameData = new byte[frameDataSize + 1];

            // The first frame's header carries the frame count, later ones their index.

            if (n == 0) {
                frameData[0] = 0x00;
                // The count or index stays clear of the type bits only while it is under 64. For
                // 45 bytes the headers are 0x03, 0x41 and 0x42, and the last frame holds bytes 38
                // to 44.
                frameData[0] |= frameCount;
            } else {
                frameData[0] = (byte) 0b01000000;
                frameData[0] |= n;
            }

            System.arraycopy(data, innerOffset, frameData, 1, frameDataSize);
        }

        return frameData;
    }

    public Frame nextFrame() {
        Frame result = null;

        if (frameCursor < frames.size()) {
            result = frames.get(frameCursor);
            frameCursor++;
        }

        // Once the frames run out, currentFrame becomes null as well.
        currentFrame = result;

        return result;
    }

    public Frame getCurrentFrame() {
        return currentFrame;
    }

    public void rewind() {
        frameCursor = 0;
    }
}
