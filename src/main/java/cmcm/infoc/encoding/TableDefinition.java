/*
 * Holds one table layout parsed from a kfmt.dat line and writes a record for it: the table id as a
 * short, then a bit-mask area, then each field in definition order. Bit fields are collected into
 * the mask instead of being written in line.
 */
package cmcm.infoc.encoding;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TableDefinition {
	
	private List<FieldEncoder> fields;
	private int tableId;
	private String tableName;
	
	public TableDefinition(String ddl) {
		fields = new ArrayList<FieldEncoder>();
		
		parseDefinition(ddl);
	}
	
	/**
	 * 解析 kfmt.dat 中的一行
	 */
	private void parseDefinition(String ddl) {
		// Expects space-separated name:value tokens, e.g. "t:12 a:int b:bit" gives table t with id
		// 12 and the fields a and b.
		String[] tokens = ddl.split(" ");
		int i = 0;
		for (String tok : tokens) {
			String[] parts = tok.split(":");
			if (i == 0) { 
				this.tableName = parts[0];
				this.tableId = Integer.parseInt(parts[1]);
			} else {
				FieldEncoder field = new FieldEncoder(parts[0], parts[1]);
				this.fields.add(field);
			}
			i++;
		}
	}
	
	public final String getTableName() {
		return this.tableName;
	}
	
	public final ByteBuffer encode(ByteBuffer outBuf, Map<String, String> args) {
		int fieldCount = fields.size();
		outBuf = FieldEncoder.ensureCapacity(outBuf, 2).putShort((short)tableId);

		int bitPos = outBuf.position();
		int bitCount = 0;
		
		for (FieldEncoder field : fields) {
			if (field.getFieldType().equals("bit")) bitCount++;
		}

		// Rounds up to whole bytes, so ten bit fields need two mask bytes.
		bitCount = (bitCount + 7) / 8;
		outBuf = FieldEncoder.ensureCapacity(outBuf, bitCount);
		for (int k = 0; k < bitCount; k++) {
			outBuf.put((byte) 0);
		}

		int filled = 0;
		int bitNum = 0;
		byte bitVal = 0;

		for (FieldEncoder field : fields) {
			String argName = field.getFieldName();
			if (!args.containsKey(argName)) {
				throw new RuntimeException("No field match " + argName);
			}
			String argVal = args.get(field.getFieldName());
			outBuf = field.encode(outBuf, argVal);
			if (field.getFieldType().equals("bit")) {
				// Only the exact value "1" sets the bit. Bit n lands in mask byte n/8 at position
				// n%8, so the ninth bit field sets bit 0 of the second byte. Offsets from bitPos
				// stay valid because buffer growth keeps positions.
				if (argVal.equals("1")) bitVal += (byte)(1 << (bitNum % 8));
				bitNum++;
				// Each mask byte is stored once its eighth bit is set.
				if (bitNum % 8 == 0) {
					outBuf.put(bitPos + bitNum / 8 - 1, bitVal);
					bitVal = 0;
				}
			}
			filled++;
		}

		// The last mask byte, when its bits do not fill it.
		if (bitNum % 8 > 0) outBuf.put(bitPos + bitNum / 8, bitVal);

		if (filled < fieldCount) {
			throw new RuntimeException("Did not fill all fields for " + this.tableName);
		}

		return outBuf;
	}

}
