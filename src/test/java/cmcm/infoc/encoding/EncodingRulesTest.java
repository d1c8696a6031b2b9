/*
 * Tests TableDefinition, which takes a spec of space-separated name:type tokens, whose first token
 * t:N gives the table id. It writes the string arguments as one record into a little-endian
 * ByteBuffer and grows the buffer when it is full. A record starts with the table id as a short.
 * Bit fields are packed eight to a mask byte. A string is a short length followed by its bytes
 * XORed with 0x88.
 */
package cmcm.infoc.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingRulesTest {

    private static Map<String, String> args(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * encode returns the buffer it wrote into, which may be a new, larger one, so its result must
     * replace buf before the flip.
     */
    private static ByteBuffer encode(String ddl, Map<String, String> args) {
        // A four-byte buffer makes every field grow it; order and written bytes must survive.
        ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buf = new TableDefinition(ddl).encode(buf, args);
        buf.flip();
        // ByteBuffer.allocate makes big-endian buffers, so a grown buffer must have been set back
        // to little-endian.
        assertEquals(ByteOrder.LITTLE_ENDIAN, buf.order());
        return buf;
    }

    @Test
    public void fieldTypesTheEventsUse() {
        ByteBuffer buf = encode("t:9 i:int l:int64 b:byte s:short str:string",
                args("i", "-5", "l", "1234567890123", "b", "13", "s", "300", "str", "ab"));
        assertEquals(9, buf.getShort());
        assertEquals(-5, buf.getInt());
        assertEquals(1234567890123L, buf.getLong());
        assertEquals(13, buf.get());
        assertEquals(300, buf.getShort());
        assertEquals(2, buf.getShort());
        assertEquals((byte) ('a' ^ 0x88), buf.get());
        assertEquals((byte) ('b' ^ 0x88), buf.get());
        assertFalse(buf.hasRemaining());
    }

    @Test
    public void emptyAndOutOfRangeValues() {
        // An empty int gives 0, 3000000000 clamps to Integer.MAX_VALUE, byte 300 wraps to 44 (300
        // - 256), a non-numeric short gives Short.MAX_VALUE, and an empty string is only a zero
        // length.
        ByteBuffer buf = encode("t:1 i:int big:int b:byte s:short str:string",
                args("i", "", "big", "3000000000", "b", "300", "s", "x", "str", ""));
        buf.getShort();
        assertEquals(0, buf.getInt());
        assertEquals(Integer.MAX_VALUE, buf.getInt());
        assertEquals((byte) 300, buf.get());
        assertEquals(Short.MAX_VALUE, buf.getShort());
        assertEquals(0, buf.getShort());
        assertFalse(buf.hasRemaining());
    }

    @Test
    public void bitFieldsPackIntoTheFirstMaskByte() {
        // Only "1" sets a bit: a is bit 0 and c is bit 2, while d's "true" leaves bit 3 clear,
        // which gives 0b0101.
        ByteBuffer buf = encode("t:3 a:bit b:bit c:bit d:bit n:byte",
                args("a", "1", "b", "0", "c", "1", "d", "true", "n", "7"));
        assertEquals(3, buf.getShort());
        assertEquals(0b0101, buf.get());
        assertEquals(7, buf.get());
        assertFalse(buf.hasRemaining());
    }

    @Test
    public void bitFieldsPastTheEighthFillTheNextMaskByte() {
        // a and h set bits 0 and 7 of the first mask byte (0x81). i and j take bits 0 and 1 of a
        // second byte, so j gives 0b10.
        ByteBuffer buf = encode("t:3 a:bit b:bit c:bit d:bit e:bit f:bit g:bit h:bit i:bit j:bit",
                args("a", "1", "b", "0", "c", "0", "d", "0", "e", "0", "f", "0", "g", "0", "h", "1", "i", "0", "j", "1"));
        assertEquals(3, buf.getShort());
        assertEquals((byte) 0b10000001, buf.get());
        assertEquals(0b10, buf.get());
        assertFalse(buf.hasRemaining());
    }

    @Test
    public void aRecordAfterOneThatFilledTheBufferGrowsItForTheIdAndMask() {
        // The buffer is already full (position equals limit), so encode must grow it, keep the
        // three earlier bytes and append the record at index 3.
        ByteBuffer buf = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[] {7, 8, 9});
        buf = new TableDefinition("t:5 a:bit").encode(buf, args("a", "1"));
        buf.flip();
        assertEquals(9, buf.get(2));
        buf.position(3);
        assertEquals(5, buf.getShort());
        assertEquals(1, buf.get());
        assertFalse(buf.hasRemaining());
    }

    @Test
    public void missingFieldThrows() {
        try {
            encode("t:1 a:byte b:byte", args("a", "1"));
            // fail throws AssertionError, which is an Error, so the catch below does not swallow
            // it.
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No field match b"));
        }
    }
}
