/*
 * Reads a whole file into a String and closes the streams, ignoring any close failures.
 */
package cmcm.infoc.util;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 文件相关操作
 *
 *
 */
public final class FileUtils {
    /**
     * 读文件
     * 
     */
    public static String readFile(File file) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // The finally block closes the file stream even when reading throws.
            return readStream(inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Decodes with the platform default charset in 2048-char chunks until read returns -1.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        InputStreamReader inputStreamReader = null;
        try {
            bufferedInputStream = new BufferedInputStream(inputStream);
            inputStreamReader = new InputStreamReader(bufferedInputStream);

            StringBuilder builder = new StringBuilder();

            char[] buffer = new char[2048];
            while (true) {
                int length = inputStreamReader.read(buffer);
                if (length == -1) {
                    break;
                }
                builder.append(buffer, 0, length);
            }

            return builder.toString();
        } finally {
            // Closing either wrapper also closes the stream beneath it, and closeQuietly swallows
            // any error from the repeated closes.
            closeQuietly(bufferedInputStream);
            closeQuietly(inputStreamReader);
        }
    }

    /**
     * 关闭资源，捕获关闭资源时可能出现的异常
     *
     * @param closeable
     *            可关闭的资源
     */
    public static void closeQuietly(Closeable closeable) {
        // Null is ignored and any Exception from close is swallowed, so this can sit in finally
        // blocks without hiding the original error.
        if (null != closeable) {
            try {
                closeable.close();
            } catch (Exception ex) {
                // Do nothing.
            }
        }
    }
}
