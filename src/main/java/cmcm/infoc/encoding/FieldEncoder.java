/*
 * Writes one typed field value into a growable ByteBuffer for TableDefinition.encode, turning the
 * text value into an int, int64, byte or short, a length-prefixed string, or length-prefixed
 * hex-decoded binary. Writes go through ensureCapacity, which may swap in a larger buffer, so
 * callers must keep using the buffer that encode returns. Bit fields write nothing here;
 * TableDefinition writes their mask.
 */
package cmcm.infoc.encoding;

import android.text.TextUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class FieldEncoder {
	
	private String fieldName;
	private String fieldType;
	
	public FieldEncoder(String fieldName, String fieldType) {
		this.fieldName = fieldName;
		if (fieldType.equals("bit")) this.fieldType = "bit";
		else if (fieldType.equals("short")) this.fieldType = "short";
		else if (fieldType.equals("byte")) this.fieldType = "byte";
		else if (fieldType.equals("int")) this.fieldType = "int";
		else if (fieldType.equals("int64")) this.fieldType = "int64";
		else if (fieldType.equals("string")) this.fieldType = "string";
		else if (fieldType.equals("binary")) this.fieldType = "binary";
		else this.fieldType = fieldType;
	}
	
	public final String getFieldName() {
		return this.fieldName;
	}
	
	public final String getFieldType() {
		return this.fieldType;
	}
	
	public final ByteBuffer encode(ByteBuffer outBuf, String dataString) {
		if (fieldType.equals("int")) {
			// Null or empty input counts as zero for every numeric type.
			int dataVal = NumberParser.parseInt(TextUtils.isEmpty(dataString) ? "0" : dataString, 10);

			outBuf = ensureCapacity(outBuf, 32);
			outBuf.putInt(dataVal);
		} else if (fieldType.equals("int64")) {
			long dataVal = Long.parseLong(TextUtils.isEmpty(dataString) ? "0" : dataString);
			outBuf = ensureCapacity(outBuf, 64);
			outBuf.putLong(dataVal);
		} else if (fieldType.equals("byte")) {
			byte dataVal = NumberParser.parseByte(TextUtils.isEmpty(dataString) ? "0" : dataString, 10);

			outBuf = ensureCapacity(outBuf, 8);
			outBuf.put(dataVal);
		} else if (fieldType.equals("bit")) {
			// bit 字段由 TableDefinition 统一写入
		} else if (fieldType.equals("short")) {
			short dataVal = NumberParser.parseShort(TextUtils.isEmpty(dataString) ? "0" : dataString, 10);

			outBuf = writeShort(outBuf, dataVal);
		} else if (fieldType.equals("string")) {
			if (TextUtils.isEmpty(dataString)) {
				short len = 0;
				outBuf = writeShort(outBuf, len);
			} else {
				byte[] dataVal = dataString.getBytes();
				int len = dataVal.length;
				for (int i = 0; i < len; i++) {
					// Each byte is XORed with 0x88 before it is written, so a reader must XOR
					// again to recover the text; the length prefix counts bytes in the platform
					// default charset, not characters.
					dataVal[i] ^= (byte)0x88;
				}
				outBuf = writeShort(outBuf, (short)dataVal.length);
				outBuf = writeBytes(outBuf, dataVal);
			}
		} else if (fieldType.equals("binary")) {
			if (TextUtils.isEmpty(dataString)) {
				short len = 0;
				outBuf = writeShort(outBuf, len);
			} else {
				// The input is hex text, e.g. "0aff" becomes the two bytes 0x0a and 0xff.
				byte[] bytes = hexToBytes(dataString.getBytes());
				outBuf = writeShort(outBuf, (short)bytes.length);
				outBuf = writeBytes(outBuf, bytes);
			}
		}
		return outBuf;
	}
	
	private static byte[] hexToBytes(byte[] src) {
		// An odd trailing character is dropped, and a pair that fails to parse leaves a zero byte
		// in its slot.
		int count = src.length / 2;
		byte[] dest = new byte[count];
		for (int i = 0; i < count; i++) {
			byte b1 = src[i * 2];
			byte b2 = src[i * 2 + 1];
			String strHex;
			byte valueByte;
			try {
				strHex = String.format(Locale.US, "%c%c", b1, b2);
				valueByte = NumberParser.parseByte(strHex, 16);
				dest[i] = valueByte;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return dest;
	}

	static ByteBuffer ensureCapacity(ByteBuffer buf, int size) {
		// New capacity is the larger of triple the capacity or capacity plus size, e.g. capacity
		// 1024, position 1020 and size 8 give a 3072-byte buffer. flip then put copies the bytes
		// up to the old position, so the new position and absolute offsets match the old buffer.
		if (buf.capacity() < buf.position() + size) {
			ByteBuffer newBuf = ByteBuffer.allocate(Math.max(buf.capacity() + buf.capacity() * 2,
					buf.capacity() + size));
			// 保留已写入的数据和字节序
			newBuf.order(buf.order());
			((Buffer) buf).flip();
			newBuf.put(buf);
			buf = newBuf;
		}
		return buf;
	}

	private static ByteBuffer writeShort(ByteBuffer buf, short value) {
		ByteBuffer newBuf = ensureCapacity(buf, 16);
		newBuf.putShort(value);
		return newBuf;
	}

	private static ByteBuffer writeBytes(ByteBuffer buf, byte[] bytes) {
		ByteBuffer newBuf = ensureCapacity(buf, bytes.length);
		newBuf.put(bytes);
		return newBuf;
	}
	
}
