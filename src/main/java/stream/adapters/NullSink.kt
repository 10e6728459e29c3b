/*
 * Discards everything written. write drops the bytes from the source buffer, flush and close do
 * nothing, and no timeout applies.
 */
package stream.adapters

import java.io.EOFException
import okio.Buffer
import okio.Sink
import okio.Timeout

internal class NullSink : Sink {

    override fun timeout(): Timeout {
        return Timeout.NONE
    }

    @Throws(EOFException::class)
    override fun write(source: Buffer, byteCount: Long) {
        source.skip(byteCount)
    }

    override fun flush() {
    }

    override fun close() {
    }
}
