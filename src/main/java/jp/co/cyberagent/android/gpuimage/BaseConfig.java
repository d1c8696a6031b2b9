/*
 * Holds two string identifiers, one for the front camera hint and one for the rear, which Gson
 * fills from JSON keys of the same names and which only getters expose.
 */
package jp.co.cyberagent.android.gpuimage;

import com.google.gson.annotations.SerializedName;

public class BaseConfig {
    @SerializedName("frontCameraHintStringID")
    private String frontCameraHintStringID;

    @SerializedName("rearCameraHintStringID")
    private String rearCameraHintStringID;

    public String getFrontCameraHintStringID() {
        return this.frontCameraHintStringID;
    }

    public String getRearCameraHintStringID() {
        return this.rearCameraHintStringID;
    }
}
