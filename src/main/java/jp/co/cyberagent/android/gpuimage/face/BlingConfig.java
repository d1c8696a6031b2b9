/*
 * Holds one sticker configuration's blur, threshold, texture size, texture path and filter-option
 * values, read from JSON by Gson on top of those of StickerConfig. Each getter returns the parsed
 * value unchanged.
 */
package jp.co.cyberagent.android.gpuimage.face;

import com.google.gson.annotations.SerializedName;

public class BlingConfig extends StickerConfig {

    /**
     * Fields are boxed, so a key missing from the JSON leaves null rather than 0. Callers that
     * unbox a getter's result must check for null first.
     */
    @SerializedName("enableFilterOption")
    private Float enableFilterOption;

    public Float getEnableFilterOption() {
        return enableFilterOption;
    }

    @SerializedName("textureWidth")
    private Float textureWidth;

    public Float getTextureWidth() {
        return textureWidth;
    }

    @SerializedName("blurRadius")
    private Float blurRadius;

    public Float getBlurRadius() {
        return blurRadius;
    }

    @SerializedName("sensitivity")
    private Float sensitivity;

    public Float getSensitivity() {
        return sensitivity;
    }

    @SerializedName("threshold")
    private Float threshold;

    public Float getThreshold() {
        return threshold;
    }

    @SerializedName("texturePath")
    private String texturePath;

    public String getTexturePath() {
        return texturePath;
    }

    @SerializedName("androidThreshold")
    private Float androidThreshold;

    public Float getAndroidThreshold() {
        return androidThreshold;
    }
}
