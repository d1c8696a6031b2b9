/*
 * Tells whether a sticker id belongs to the set bundled with the app, listed with their names and
 * preview images. Both lookups end in a string comparison against the table's id column.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.text.TextUtils;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.R;

public class DefaultFaceStickerHelper {

    // Bundled stickers: id, name, preview drawable.
    public static final Object[][] LOCAL_DEFAULT_STICKERS = {
            {"1331", "glittercat", R.drawable.facesticker_1331},
            {"1286", "mickeyears", R.drawable.facesticker_1286},
            {"1041", "dog2", R.drawable.facesticker_1041},
            {"1077", "strawberry", R.drawable.facesticker_1077},
            {"1097", "vintageroundglasses", R.drawable.facesticker_1097}};

    /**
     * Empty or non-numeric ids return false after the parse error is logged. For example, "1041"
     * parses to 1041 and matches the third row.
     */
    public static boolean isLocalSticker(String stickerId) {
        if (!TextUtils.isEmpty(stickerId)) {
            try {
                int id = Integer.valueOf(stickerId);
                return isLocalSticker(id);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isLocalSticker(int stickerId) {
        // Zero and negative ids are rejected before the scan. The id is turned back into text so
        // it can be compared with the string ids in the table.
        if (stickerId > 0) {
            for (int i = 0; i < LOCAL_DEFAULT_STICKERS.length; i++) {
                String id = (String) LOCAL_DEFAULT_STICKERS[i][0];
                if (String.valueOf(stickerId).equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> FACEUNITY_3D_DEVICE_BLACKLIST;


}
