// okio's internal segment API is used directly
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")

package stream.adapters

import java.io.IOException
import java.io.InputStream
import okio.Buffer
import okio.Segment
import okio.SegmentPool
import okio.Source
import okio.Timeout
import okio.isAndroidGetsocknameError

/**
 * Adapts a blocking InputStream to an okio Source by reading straight into the byte array of the
 * sink buffer's tail segment.
 */
internal class InputStreamSource(private val inputStream: InputStream, private val timeout: Timeout) : Source {

    @Throws(IOException::class)
    override fun read(sink: Buffer, byteCount: Long): Long {
        // A zero count returns before the negative check, the timeout check and any stream access.
        if (byteCount == 0L) {
            return 0L
        }
        require(byteCount >= 0L) { "byteCount < 0: $byteCount" }
        try {
            timeout.throwIfReached()
            val tail = sink.writableSegment(1)
            // At most one segment is filled per call. With 8000 bytes already in the tail and a
            // byteCount of 1000, only 192 bytes are requested.
            val maxToCopy = minOf(byteCount, (Segment.SIZE - tail.limit).toLong()).toInt()
            val bytesRead = inputStream.read(tail.data, tail.limit, maxToCopy)
            if (bytesRead == -1) {
                if (tail.pos == tail.limit) {
                    // We allocated a tail segment, but didn't end up needing it. Recycle!
                    sink.head = tail.pop()
                    SegmentPool.recycle(tail)
                }
                return -1L
            }
            // The bytes went straight into the array, so limit and size are advanced by hand and
            // must move together.
            tail.limit += bytesRead
            sink.size += bytesRead
            return bytesRead.toLong()
        } catch (e: AssertionError) {
            if (e.isAndroidGetsocknameError) throw IOException(e)
            throw e
        }

    }

    override fun timeout(): Timeout {
        return timeout
    }

    @Throws(IOException::class)
    override fun close() {
        inputStream.close()
    }

    override fun toString(): String {
        return "source($inputStream)"
    }

}
