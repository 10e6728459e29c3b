// okio's internal helpers are used directly
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package stream.adapters

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level
import okio.AsyncTimeout
import okio.isAndroidGetsocknameError

/**
 * When the async timeout fires, timedOut closes the socket so that blocked reads or writes on it
 * fail. Timeouts surface as SocketTimeoutException, carrying any given cause.
 */
class SocketAsyncTimeout(private val socket: Socket) : AsyncTimeout() {

    override fun newTimeoutException(cause: IOException?): IOException {
        val ioe = SocketTimeoutException("timeout")
        if (cause != null) {
            ioe.initCause(cause)
        }
        return ioe
    }

    override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            AppLogger.logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // Only the Android getsockname assertion is logged like a close failure. Any other
            // assertion is rethrown.
            if (!e.isAndroidGetsocknameError) throw e
            AppLogger.logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        }

    }
}
