/*
 * Parses a raw BLE advertisement into its length-prefixed structures and decides whether it
 * satisfies a ScanFilter's service UUID list. matches builds a fresh AdvertisementData and lets
 * parse fill its flags, appearance, manufacturer data and service UUID fields. It then tests each
 * filter UUID in turn: serialServiceUuid is judged by the advertised flags, and every other UUID
 * by membership in the parsed service UUIDs. Nothing is kept between calls.
 */
package com.fenvevik.devicesync.scan;

import com.fenvevik.devicesync.lookup.StringKey;
import com.fenvevik.devicesync.model.ScanFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class AdvertisementMatcher
{
    /**
     * Returns true when the filter has no UUID list, or when at least one listed UUID is
     * satisfied; an empty list gives false because the loop never runs.
     */
    public static boolean matches(final byte[] advertisement,
                                  final ScanFilter filter)
    {
        final AdvertisementData advertisementData = new AdvertisementData();
        advertisementData.parse(advertisement);

        final List<UUID> uuids = filter.getUuids();
        boolean matches = uuids == null;
        if (!matches)
        {
            for (final UUID uuid : uuids)
            {
                // For serialServiceUuid the advertised UUIDs are ignored. The first flags byte
                // must have bit 0 or bit 1 set, so 0b00000110 matches and 0b00000100 does not, and
                // an advertisement with no flags structure never matches here.
                if (uuid.equals(ServiceUuids.serialServiceUuid))
                {
                    final byte[] flagBytes = AdvertisementData.getFlags(advertisementData);
                    matches = flagBytes.length > 0 &&
                            (flagBytes[0] & (byte) 0b00000011) > 0;
                }
                else
                {
                    // The null check guards the getter, although parse leaves an empty list rather
                    // than null when no UUIDs are found.
                    matches = advertisementData.getServiceUuids() != null &&
                            advertisementData.getServiceUuids()
                                    .contains(uuid);
                }

                // Stop at the first satisfied UUID; otherwise a later failing UUID would overwrite
                // the result with false.
                if (matches)
                {
                    break;
                }
            }
        }

        return matches;
    }

    public static class AdvertisementData
    {
        /**
         * Empty defaults let callers read any field without a null check when the advertisement
         * lacks that structure; parse replaces a field only when its structure is present.
         */
        public List<UUID> serviceUuids = Collections.emptyList();
        public byte[] flags = new byte[0];
        public byte[] appearance = new byte[0];
        public byte[] manufacturerData = new byte[0];

        public static byte[] getFlags(final AdvertisementData advertisementData)
        {
            return advertisementData.flags;
        }

        public List<UUID> getServiceUuids()
        {
            return this.serviceUuids;
        }

        /**
         * Walks the structures from the start, advancing offset past each one whatever its type,
         * so skipped or unknown types keep later structures aligned. Parsing stops at a zero
         * length, at a length larger than the bytes left, or when fewer than three bytes remain.
         */
        public void parse(final byte[] data)
        {
            final List<UUID> newUuids = new ArrayList<>();
            int offset = 0;
            // each structure is a length byte, a type byte and length - 1 payload bytes
            while (offset < data.length - 2)
            {
                int len = data[offset++] & 0xFF;
                // A zero length ends parsing, so anything after it is ignored.
                if (len == 0)
                {
                    break;
                }
                // len counts the type byte plus payload, so with 10 bytes left after the length
                // byte a len of 11 would overrun, and parsing stops.
                if (len > data.length - offset)
                {
                    break;
                }

                final byte type = data[offset++];
                switch (type)
                {
                    case (byte) 0xFF:
                        // A structure with fewer than two payload bytes cannot hold the
                        // identifier, so its whole payload is skipped.
                        if (len < 3)
                        {
                            offset += (len - 1);
                            break;
                        }
                        // the first two payload bytes hold the company identifier
                        final byte companyIdHigh = data[offset + 1];
                        final byte companyIdLow = data[offset];
                        offset += 2;
                        // Bytes after the two identifier bytes become manufacturerData; with len 3
                        // there are none, and the field keeps its previous value.
                        if (len > 3)
                        {
                            this.manufacturerData = new byte[len - 3];
                            System.arraycopy(data,
                                    offset,
                                    this.manufacturerData,
                                    0,
                                    len - 3);
                            offset += this.manufacturerData.length;
                        }
                        break;
                    case 0x09:
                        offset += (len - 1);
                        break;
                    case 0x19:
                        // stored in reverse byte order
                        this.appearance = new byte[len - 1];
                        // d takes the values len down to 2, writing each next input byte one slot
                        // lower: for len 3, data[offset] lands in appearance[1] and data[offset+1]
                        // in appearance[0].
                        int d = len + 1;
                        while (--d > 1)
                        {
                            this.appearance[d - 2] = data[offset++];
                        }
                        break;
                    case 0x01:
                        // A flags structure with no payload leaves flags at its previous value.
                        if (len > 1)
                        {
                            this.flags = new byte[len - 1];
                            System.arraycopy(data,
                                    offset,
                                    this.flags,
                                    0,
                                    len - 1);
                            offset += this.flags.length;
                        }
                        break;
                    case 0x02:
                    case 0x03:
                        // Each pass consumes two payload bytes, low byte first, and formats the
                        // 16-bit value into the StringKey.SERVICE_UUID template. For len 5, two
                        // UUIDs are read, len drops to 1 and the trailing skip adds nothing; for
                        // len 4, one UUID is read and the one leftover byte is skipped.
                        while (len > 2)
                        {
                            int lo = data[offset++] & 0xFF;
                            int hi = data[offset++] & 0xFF;
                            len -= 2;
                            newUuids.add(UUID.fromString(String.format(StringKey.SERVICE_UUID.getString(),
                                    (hi << 8) + lo)));
                        }
                        offset += (len - 1);
                        break;
                    case 0x07:
                    case 0x06:
                        long mostSigBits;
                        long leastSigBits;
                        // Each pass reads 16 bytes as two little-endian longs, least significant
                        // half first. offset advances by one inside wrap and by fifteen in
                        // finally, sixteen in all, so for len 17 one UUID is read and len ends at
                        // 1.
                        while (len > 16)
                        {
                            try
                            {
                                ByteBuffer buffer =
                                        ByteBuffer.wrap(data,
                                                offset++,
                                                16)
                                                .order(ByteOrder.LITTLE_ENDIAN);
                                leastSigBits = buffer.getLong();
                                mostSigBits = buffer.getLong();
                                newUuids.add(new UUID(mostSigBits,
                                        leastSigBits));
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                                // wrap throws when 16 bytes would run past the array; the trace is
                                // printed, and finally still advances offset and len so the loop
                                // ends.
                                e.printStackTrace();
                            }
                            finally
                            {
                                offset += 15;
                                len -= 16;
                            }
                        }
                        offset += (len - 1);
                        break;
                    default:
                        offset += (len - 1);
                        break;
                }
            }

            // UUIDs from all UUID structures are gathered first and replace serviceUuids only if
            // at least one was found, so an advertisement without any keeps the previous list.
            if (!newUuids.isEmpty())
            {
                this.serviceUuids = newUuids;
            }
        }

    }
}
