package org.kp.kpenvironment

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * This Singleton FileUtils object provides methods to convert json files into strings.
 *
 */
object FileUtils {
	/**
	 * This method converts a json file to a string.

	 * @param context  Context
	 * *
	 * @param fileResource Resource to convert to string
	 * *
	 * @return String version of file
	 */
	fun convertJsonFileToString(context: Context, fileResource: Int): String {
		val resourceReader = context.getResources().openRawResource(fileResource)
		return readTextFile(resourceReader)
	}

	/**
	 * Convert a text file to string

	 * @param inputStream Input stream of text file to convert
	 * *
	 * @return String version of file
	 */
	fun readTextFile(inputStream: InputStream): String {

		val outputStream = ByteArrayOutputStream()

		// The stream is read in chunks of up to 2048 bytes until read returns -1.
		val buf = ByteArray(2048)
		try {
			var i = inputStream.read(buf)
			while (i != -1) {
				outputStream.write(buf, 0, i)
				i = inputStream.read(buf)
			}
			outputStream.close()
			inputStream.close()
		} catch (e: IOException) {
		}

		// The bytes are decoded with the platform default charset.
		return outputStream.toString()
	}
}
