package jp.co.cyberagent.android.gpuimage;

import com.google.gson.a.c_2;

/**
 * No setter exists here, so each getter returns null unless the field is filled from outside this
 * class.
 */
public class BaseConfig {
    @c_2(a = "frontCameraHintStringID")
    private String frontCameraHintStringID;

    @c_2(a = "rearCameraHintStringID")
    private String rearCameraHintStringID;

    public String getFrontCameraHintStringID() {
        return this.frontCameraHintStringID;
    }

    public String getRearCameraHintStringID() {
        return this.rearCameraHintStringID;
    }
}
