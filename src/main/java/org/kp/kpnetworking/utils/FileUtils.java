/*
 * Reads an input stream to its end and returns the contents as one string, closing both streams
 * after a full read.
 */
package org.kp.kpnetworking.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static String readTextFile(InputStream is) {
        final ByteArrayOutputStream bao = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];

        try {
            for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
                bao.write(buffer, 0, len);
            }

            bao.close();
            is.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The bytes are decoded with the platform default charset, because no charset is passed to
        // toString.
        return bao.toString();
    }

}
