// okio's internal segment API is used directly
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")

package stream.adapters

import java.io.IOException
import java.io.OutputStream
import okio.Buffer
import okio.SegmentPool
import okio.Sink
import okio.Timeout
import okio.checkOffsetAndCount

/**
 * Adapts an OutputStream to an okio Sink by writing straight from each head segment's byte array
 * and consuming the source as it goes.
 */
internal class OutputStreamSink(private val outputStream: OutputStream, private val timeout: Timeout) : Sink {

    @Throws(IOException::class)
    override fun write(source: Buffer, byteCount: Long) {
        var byteCount = byteCount
        checkOffsetAndCount(source.size, 0, byteCount)
        while (byteCount > 0) {
            // The timeout is checked before each chunk. A timeout can therefore stop a write
            // midway, with earlier chunks already written and removed from the source.
            timeout.throwIfReached()
            val head = source.head!!
            val toCopy = minOf(byteCount, (head.limit - head.pos).toLong()).toInt()
            outputStream.write(head.data, head.pos, toCopy)

            head.pos += toCopy
            byteCount -= toCopy.toLong()
            source.size -= toCopy.toLong()

            // A drained head segment is unlinked and returned to the pool. A partly read one stays
            // as head for the next pass.
            if (head.pos == head.limit) {
                source.head = head.pop()
                SegmentPool.recycle(head)
            }
        }
    }

    @Throws(IOException::class)
    override fun flush() {
        outputStream.flush()
    }

    override fun timeout(): Timeout {
        return timeout
    }

    @Throws(IOException::class)
    override fun close() {
        outputStream.close()
    }

    override fun toString(): String {
        return "sink($outputStream)"
    }

}
