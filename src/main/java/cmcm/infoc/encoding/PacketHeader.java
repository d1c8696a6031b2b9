/*
 * Holds the ten-byte packet header values that InfocManager fills and writes.
 */
package cmcm.infoc.encoding;

public final class PacketHeader {
	public short totalLength = 0;
	public byte version = 0;
	public byte magic = 0;
	public short count = 0;
	public int crc = 0;
}
