/*
 * Holds one adjustment keyed to a face point: radius ratio, shaping, level and vertical and
 * horizontal offsets. Gson maps each field to the JSON key named in its annotation, and only the
 * two offsets can change after construction.
 */
package jp.co.cyberagent.android.gpuimage.face;

import com.google.gson.annotations.SerializedName;

public class FaceLiquify {

    public Integer getPoint() {
        return point;
    }

    public Float getOffsetVertical() {
        return offsetVertical;
    }

    public Float getOffsetHorizontal() {
        return offsetHorizontal;
    }

    public Float getRadiusRatio() {
        return radiusRatio;
    }

    public Integer getShaping() {
        return shaping;
    }

    public Float getLevel() {
        return level;
    }

    //脸型对应的point
    @SerializedName("point")
    private Integer point;

    @SerializedName("radiusRatio")
    private Float radiusRatio;

    @SerializedName("shaping")
    private Integer shaping;

    @SerializedName("level")
    private Float level;

    //垂直偏移量
    @SerializedName("offsetVertical")
    private Float offsetVertical;

    //水平偏移量
    @SerializedName("offsetHorizontal")
    private Float offsetHorizontal;

    public void setOffsetVertical(Float v) {
        offsetVertical = v;
    }

    public void setOffsetHorizontal(Float v) {
        offsetHorizontal = v;
    }


    /**
     * Fields are boxed, so any argument may be null and the matching getter then returns null; a
     * caller that unboxes such a value throws.
     */
    public FaceLiquify(Integer point, Float radiusRatio, Integer shaping, Float level, Float vertical, Float horizontal) {
        this.point = point;
        this.radiusRatio = radiusRatio;
        this.shaping = shaping;
        this.level = level;
        this.offsetVertical = vertical;
        this.offsetHorizontal = horizontal;
    }

    /**
     * Every other value is zero: new FaceLiquify(3) gives radiusRatio 0, shaping 0, level 0 and
     * both offsets 0.
     */
    public FaceLiquify(Integer point) {
        this(point, 0.0f, 0, 0.0f, 0.0f, 0.0f);
    }
}
