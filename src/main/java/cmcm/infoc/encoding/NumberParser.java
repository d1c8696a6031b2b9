/*
 * Converts text to fixed-width integers for FieldEncoder; parseInt and parseShort always parse
 * decimal, whatever radix is passed.
 */
package cmcm.infoc.encoding;

public final class NumberParser {
	public static byte parseByte(String s, int radix) {
		// The int is cast down to its low eight bits, so "ff" in radix 16 gives -1.
		return (byte) Integer.parseInt(s, radix);
	}
	
	public static int parseInt(String s, int radix) {
		try {
			return Integer.parseInt(s, 10);
		} catch (Exception e) {
			long longVal = Long.parseLong(s, 10);
			if (longVal >= Integer.MAX_VALUE) {
				return Integer.MAX_VALUE;
			} else {
				return (int)longVal;
			}
		}
	}
	
	public static short parseShort(String s, int radix) {
		short value;
		try {
			value = Short.parseShort(s, 10);
		} catch (Exception e) {
			value = Short.MAX_VALUE;
		}

		return value;
	}
}
