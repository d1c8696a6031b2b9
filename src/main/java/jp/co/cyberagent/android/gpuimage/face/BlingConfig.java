package jp.co.cyberagent.android.gpuimage.face;

import com.google.gson.a.c_2;

/**
 * Sticker settings read from JSON. Each field is a boxed value, so it stays null when its key is
 * missing from the JSON.
 */
public class BlingConfig extends StickerConfig {

    /**
     * The annotation value gives the JSON key this field is read from.
     */
    @c_2(a = "enableFilterOption")
    private Float enableFilterOption;

    public Float getEnableFilterOption() {
        return enableFilterOption;
    }

    @c_2(a = "textureWidth")
    private Float textureWidth;

    public Float getTextureWidth() {
        return textureWidth;
    }

    @c_2(a = "blurRadius")
    private Float blurRadius;

    public Float getBlurRadius() {
        return blurRadius;
    }

    @c_2(a = "sensitivity")
    private Float sensitivity;

    public Float getSensitivity() {
        return sensitivity;
    }

    @c_2(a = "threshold")
    private Float threshold;

    public Float getThreshold() {
        return threshold;
    }

    @c_2(a = "texturePath")
    private String texturePath;

    public String getTexturePath() {
        return texturePath;
    }

    @c_2(a = "androidThreshold")
    private Float androidThreshold;

    public Float getAndroidThreshold() {
        return androidThreshold;
    }
}
