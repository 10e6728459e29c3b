/*
 * Holds one java.util.logging Logger, named after this object's class.
 */
package stream.adapters

import java.util.logging.Logger

/** The logger that the stream adapters write their warnings to. */
object AppLogger {
    val logger: Logger = Logger.getLogger(AppLogger::class.java.name)
}
