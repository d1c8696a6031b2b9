/*
 * Lists makeup sticker items, each with a folder name, a type such as left or right eye, and a
 * texture id defaulting to -1.
 */
package jp.co.cyberagent.android.gpuimage.face;

import java.util.ArrayList;

public class MakeupStickerPackage {
    public ArrayList<Item> itemList;

    public static class Item {
        public String folderName;
        public String type;
        public int textureId = -1;
    }

    public static final String MAKEUP_TYPE_LEFT_EYE = "left_eye";
    public static final String MAKEUP_TYPE_RIGHT_EYE = "right_eye";
}
