/*
 * Names the layout JSON files a sticker handler loads. The fools-day handler reads the default
 * layout for its normal sticker and layout_1 for its other sticker. The file-name fields are not
 * final, so they can be reassigned.
 */
package jp.co.cyberagent.android.gpuimage.face;

public class FaceStickerConfig {
    //no cloud
    public static String LOCAL_DEFAULT_FILE_NAME = "layout";

    //cloud
    public static String CLOUD_DEFAULT_FILE_NAME = "layout";

    public static String CLOUD_LAYOUT_1_FILE_NAME = "layout_1";
    public static String CLOUD_LAYOUT_2_FILE_NAME = "layout_2";
    public static String CLOUD_LAYOUT_3_FILE_NAME = "layout_3";
    public static String CLOUD_LAYOUT_4_FILE_NAME = "layout_4";
    public static String CLOUD_LAYOUT_5_FILE_NAME = "layout_5";
    public static String CLOUD_LAYOUT_6_FILE_NAME = "layout_6";


    //sticker layout config
    public static final int MOUTH_OPEN = 1;
}
