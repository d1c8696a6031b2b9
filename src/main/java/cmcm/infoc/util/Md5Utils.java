/*
 * Computes MD5 digests of a stream or a file and returns them as lowercase hex strings, or null
 * when the input is missing or reading fails.
 */
package cmcm.infoc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5签名计算<br>
 * 
 *
 */
public final class Md5Utils {
    /**
     * 将数据转化成16进制字符串
     * 
     */
    private static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            // Pads single-digit bytes, since toHexString(0x0a) gives "a"; each byte then yields
            // two characters, so a digest yields 32.
            if ((b & 0xFF) < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(b & 0xFF));
        }

        return sb.toString();
    }

    /**
     * 计算输入流的MD5值<br>
     * 
     * <b>注意：该方法将InputStream计算完MD5值后将直接关闭</b>
     * 
     * 
     */
    public static String md5(InputStream inputStream) {
        // Returns null on null input or any read failure; the stream is closed either way.
        String md5String = null;

        if (inputStream != null) {
            byte[] buffer = new byte[1024];
            MessageDigest md5;

            try {
                md5 = MessageDigest.getInstance("MD5");
                int length;

                // Reads in 1024-byte chunks until end of stream, and only the bytes actually read
                // feed the digest.
                while ((length = inputStream.read(buffer, 0, 1024)) != -1) {
                    md5.update(buffer, 0, length);
                }

                inputStream.close();
                md5String = toHex(md5.digest());
            } catch (Exception e) {
                // Any failure, including a missing MD5 algorithm, yields null after the stream is
                // closed.
                md5String = null;
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        return md5String;
    }

    /**
     * 计算指定路径文件的MD5值
     * 
     */
    public static String md5File(File file) {
        String md5String = null;

        // A missing path or a directory returns null without opening anything.
        if (file.isFile()) {
            byte[] buffer = new byte[1024];

            FileInputStream inputStream = null;

            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                inputStream = new FileInputStream(file);
                int len;

                while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
                    md5.update(buffer, 0, len);
                }

                inputStream.close();
                md5String = toHex(md5.digest());
            } catch (Exception ex) {
                md5String = null;
            } finally {
                // The finally block closes the stream on both paths; on success it was already
                // closed once above.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }

        return md5String;
    }
}
