/*
 * Loads a raw Android resource as text: convertJsonFileToString opens the stream, and readTextFile
 * drains and closes it.
 */
package org.kp.consumer.remotepatientmonitoring.environment

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream

object KPEnvironmentFileUtils {

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then decodes the bytes with the
     * platform default charset.
     */
    private fun readTextFile(inputStream: InputStream): String {
        val outputStream = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        var len: Int
        while (inputStream.read(buf).also { len = it } != -1) {
            outputStream.write(buf, 0, len)
        }
        outputStream.close()
        inputStream.close()
        return outputStream.toString()
    }

    /**
     * The id must name a raw resource, because openRawResource throws for an unknown id.
     */
    fun convertJsonFileToString(context: Context, fileResource: Int): String? {
        return readTextFile(context.resources.openRawResource(fileResource))
    }

}
