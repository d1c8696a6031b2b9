/*
 * Identifies an image format from a stream's first four bytes: getTypeByStream reads them,
 * bytesToHexString turns them into two-digit hex pairs, and the uppercased string is checked
 * against jpg, png, gif, tif and bmp signatures.
 */
package jp.co.cyberagent.android.gpuimage.util;

import java.io.FileInputStream;
import java.io.IOException;

public class FileType {

	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking gives 0–255, so byte -1 becomes "ff" and byte 5 becomes "5", padded to "05".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	public static String getTypeByStream(FileInputStream fis) {
		byte[] buf = new byte[4];
		try {
			fis.read(buf, 0, buf.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Match the leading bytes against known image signatures
		String filetype = bytesToHexString(buf).toUpperCase();
		if (filetype.contains("FFD8FF")) {
			filetype = "jpg";
		} else if (filetype.contains("89504E47")) {
			filetype = "png";
		} else if (filetype.contains("47494638")) {
			filetype = "gif";
		} else if (filetype.contains("49492A00")) {
			filetype = "tif";
		} else if (filetype.contains("424D")) {
			filetype = "bmp";
		}
		// When no signature matches, the uppercase hex string itself is returned.
		return filetype;
	}
}
