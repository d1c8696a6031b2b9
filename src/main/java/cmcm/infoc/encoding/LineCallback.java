/*
 * Receives each line that InfocManager reads from the kfmt.dat asset.
 */
package cmcm.infoc.encoding;

public interface LineCallback {
	void onLine(String line);
}
