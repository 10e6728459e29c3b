/*
 * Wraps one packet whose first byte is a header: the top two bits give the packet type and the low
 * six bits a sequence number. The constructor decodes that header, then prepares a one-byte
 * acknowledgement header that carries the same sequence. isValid checks that the packet holds 1 to
 * 20 bytes, then applies the rule for its type.
 */
package com.fenvevik.devicesync.response;

import com.fenvevik.devicesync.enumeration.PacketType;
import com.fenvevik.devicesync.util.BitUtil;

public class Frame {

    public byte[] headerBytes;
    public PacketType type;
    public byte sequence;
    public byte[] payload;

    public Frame(byte[] payload) {
        this.payload = payload;

        parseHeader();
        buildHeader();
    }

    /**
     * The ACK header is 0b10 in the top bits plus this frame's sequence, so a first byte of 0x43
     * gives {0x83}; a null or empty payload gives {0x80}.
     */
    private void buildHeader() {
        byte sequenceHeader = (payload != null && payload.length > 0)
                ? BitUtil.getLow6Bits(payload[0])
                : (byte) 0;
        byte packetTypeHeader = (byte) 0b10000000;

        sequenceHeader |= packetTypeHeader;

        headerBytes = new byte[] { sequenceHeader };
    }

    public byte[] getHeaderBytes() { return headerBytes; }

    public byte[] getPayload() { return payload; }

    public PacketType getType() { return type; }

    public boolean isValidForType() {
        boolean valid = false;

        switch (type) {
            // Acknowledgement, not-acknowledge and unknown frames always fail this check.
            case NOT_ACKNOWLEDGE:
            case ACKNOWLEDGE:
            case UNKNOWN:
                break;

            // For a begin frame the six low bits are the frame count written by
            // SendMessage.getFrameChunk. A count above 1 needs a full 20-byte frame, a count of 1
            // passes at any length, and a count of 0 fails.
            case BEGIN_SEQUENCE:
                // A later frame must be full (20 bytes); a first frame is always accepted.

                if ((sequence > 1) && (payload.length == 20)) {
                    valid = true;
                } else if (sequence == 1) {
                    valid = true;
                }

                break;
            case TRANSFER:
                if (sequence >= 1) {
                    valid = true;
                }

                break;
        }

        return valid;
    }

    public boolean isValid() {
        // The null and length checks run first, so isValidForType never reads the length of a null
        // payload.
        return (payload != null && payload.length > 0 && payload.length <= 20) && isValidForType();
    }

    public void parseHeader() {
        if (payload == null || payload.length == 0) {
            sequence = 0;
            type = PacketType.UNKNOWN;
            return;
        }

        byte first2 = BitUtil.getHigh2Bits(payload[0]);
        sequence = BitUtil.getLow6Bits(payload[0]);

        switch (first2) {
            case (byte) 0b10000000: type = PacketType.ACKNOWLEDGE; break;
            case (byte) 0b00000000: type = PacketType.BEGIN_SEQUENCE; break;
            case (byte) 0b01000000: type = PacketType.TRANSFER; break;
            case (byte) 0b11000000: type = PacketType.NOT_ACKNOWLEDGE; break;
            default: type = PacketType.UNKNOWN; break;
        }
    }
}
