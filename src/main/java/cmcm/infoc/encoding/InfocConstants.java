package cmcm.infoc.encoding;

import cmcm.infoc.InfocRuntime;

/**
 * Header constants read once at class load; PUBLIC_TABLE is the table that encodes the public
 * parameter string.
 */
final class InfocConstants {
	public static final int HEADER_MAGIC;
	public static final int PROTOCOL_VERSION;
	public static final String PUBLIC_TABLE;

	static {
		HEADER_MAGIC = 225;
		PROTOCOL_VERSION = 1;
		PUBLIC_TABLE = InfocRuntime.getInstance().getConfig().getPublicTableName();
	}
}
