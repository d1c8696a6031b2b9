/*
 * Warps an image in a fragment shader around pairs of contour points, for up to four faces with up
 * to four left/right pairs each. Per-face data lives in flat Java arrays (8 point floats, 4 deltas
 * and 4 head-box bounds per face) that mirror the shader's uniform arrays, and each array is
 * uploaded whole whenever one face changes. onInit looks up uniform locations, onInitialized
 * pushes the stored values, and onOutputSizeChanged supplies the aspect ratio. After that, callers
 * set face count, radii, contour points, head boxes and scale. Warp strength is a base delta times
 * a scale, damped per face by that face's radius.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.RectF;
import android.opengl.GLES20;

public class GPUImageThinFaceFilter extends GPUImageFilter {
    public static final int MAX_CONTOUR_POINT_COUNT = 4;
    public static final int MAX_DETECTED_FACE_COUNT = 4;
    public static final int MAX_JAW_POINT_COUNT = 2;
    /**
     * For each face below faceCount and each pair below arraySize, a pixel is warped only if that
     * pair's delta is positive and the pixel lies strictly inside the face's head box. It is then
     * displaced twice: around the left point along left→right, then around the right point along
     * right→left. In warpPositionToUse, x is rescaled about 0.5 by 1/aspectRatio so that distances
     * count in image-height units. The sample moves by alpha·delta against the pair direction,
     * with alpha = ((R²−r²)/(R²−r²+(r−delta)²))², which is near 1 at the point and 0 at the
     * radius.
     */
    public static final String THIN_FACE_SHADER = "" +
            "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const int MAX_CONTOUR_POINT_COUNT = 4;\n" +
            "const int MAX_DETECTED_FACE_COUNT = 4;\n" +
            "uniform highp float radius[MAX_DETECTED_FACE_COUNT];\n" +
            "uniform highp float aspectRatio;\n" +
            "uniform float leftContourPoints[MAX_CONTOUR_POINT_COUNT * 2 * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float rightContourPoints[MAX_CONTOUR_POINT_COUNT * 2 * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform float deltaArray[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];\n" +
            "uniform int faceCount;\n" +
            "uniform int arraySize;\n" +
            "uniform float headPoints[4 * MAX_DETECTED_FACE_COUNT];\n" +
            "\n" +
            "highp vec2 warpPositionToUse(vec2 currentPoint, vec2 contourPointA,  vec2 contourPointB, float radius, float delta, float aspectRatio)\n" +
            "{\n" +
            "    vec2 positionToUse = currentPoint;\n" +
            "\n" +
            "    vec2 currentPointToUse = vec2(currentPoint.x / aspectRatio + 0.5 - 0.5 / aspectRatio, currentPoint.y);\n" +
            "    vec2 contourPointAToUse = vec2(contourPointA.x / aspectRatio + 0.5 - 0.5 / aspectRatio, contourPointA.y );\n" +
            "\n" +
            "    float r = distance(currentPointToUse, contourPointAToUse);\n" +
            "\n" +
            "    if(r < radius)\n" +
            "    {\n" +
            "        vec2 dir = normalize(contourPointB - contourPointA);\n" +
            "        float dist = radius * radius - r * r;\n" +
            "        float alpha = dist / (dist + (r-delta) * (r-delta));\n" +
            "        alpha = alpha * alpha;\n" +
            "\n" +
            "        positionToUse = positionToUse - alpha * delta * dir;\n" +
            "        //positionToUse = vec2(0,0);\n" +
            "\n" +
            "    }\n" +
            "\n" +
            "    return positionToUse;\n" +
            "\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 positionToUse = textureCoordinate;\n" +
            "\n" +
            "    for (int j = 0; j < faceCount; j++) {\n" +
            "        for(int i = 0; i < arraySize; i++)\n" +
            "        {\n" +
            "           if (deltaArray[j * 4 + i] > 0.0\n" +
            "              && positionToUse.x > headPoints[j * 4 + 0] && positionToUse.x < headPoints[j * 4 + 2]\n" +
            "              && positionToUse.y > headPoints[j * 4 + 1] && positionToUse.y < headPoints[j * 4 + 3]) {\n" +
            "                  positionToUse = warpPositionToUse(positionToUse, vec2(leftContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2], leftContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2 + 1]), vec2(rightContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2], rightContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2 + 1]), radius[j], deltaArray[j * MAX_CONTOUR_POINT_COUNT + i], aspectRatio);\n" +
            "                  positionToUse = warpPositionToUse(positionToUse, vec2(rightContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2], rightContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2 + 1]), vec2(leftContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2], leftContourPoints[(j * MAX_CONTOUR_POINT_COUNT + i) * 2 + 1]), radius[j], deltaArray[j * MAX_CONTOUR_POINT_COUNT + i], aspectRatio);\n" +
            "                  //positionToUse = vec2(0,0);\n" +
            "           }\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = texture2D(inputImageTexture, positionToUse);\n" +
            "}\n";

    /**
     * Four base deltas per face, one per contour pair, repeated for all four faces; each portrait
     * entry is larger than the landscape entry at the same index.
     */
    static final float[] deltaBasePortrait = { 0.005f, 0.007f, 0.01f, 0.013f, 0.005f, 0.007f, 0.01f, 0.013f, 0.005f, 0.007f, 0.01f, 0.013f, 0.005f, 0.007f, 0.01f, 0.013f };
    static final float[] deltaBaseLandscape = { 0.003f, 0.005f, 0.007f, 0.009f, 0.003f, 0.005f, 0.007f, 0.009f, 0.003f, 0.005f, 0.007f, 0.009f, 0.003f, 0.005f, 0.007f, 0.009f };
    /**
     * Four faces × four points × (x, y) = 32 floats, the layout of leftContourPoints in the
     * shader; the default constructor clones it, so later per-face writes leave this shared array
     * unchanged.
     */
    public static float[] defaultLeftContourPoints = { 0f,0f,0f,0f, 0f,0f,0f,0f, 0f,0f,0f,0f, 0f,0f,0f,0f,
            0f,0f,0f,0f, 0f,0f,0f,0f, 0f,0f,0f,0f, 0f,0f,0f,0f };
    public static float[] defaultRightContourPoints = { 0f,0f,0f,0f, 0f,0f,0f,0f, 0f,0f,0f,0f, 0f,0f,0f,0f,
            0f,0f,0f,0f, 0f,0f,0f,0f, 0f,0f,0f,0f, 0f,0f,0f,0f };
    /**
     * Radius bounds for the face factor in setDeltaArray: above MAX a face keeps its full delta,
     * between the bounds the factor ramps linearly, and at or below MIN it gets the floor of 0.1.
     */
    private static float FACESIZE_FACTOR_RADIUS_MIN = 0.02f;
    private static float FACESIZE_FACTOR_RADIUS_MAX = 0.06f;
    private int mFaceCount;
    /**
     * Replaced by the constructor's array, which setRadius then writes into; it needs at least
     * MAX_DETECTED_FACE_COUNT entries because onInitialized and setDeltaArray read all four.
     */
    private float[] mRadius = new float[MAX_DETECTED_FACE_COUNT];
    /**
     * One location per element, because radii are uploaded one face at a time.
     */
    private int[] mRadiusLocation = new int[MAX_DETECTED_FACE_COUNT];
    private int mFaceCountLocation;
    private int mAspectRatioLocation;
    private int mArraySize;
    private int mArraySizeLocation;
    private int mLeftContourPointsLocation;
    private int mRightContourPointsLocation;
    private float[] mLeftContourPoints;
    private float[] mRightContourPoints;
    /**
     * Deltas as last given, before radius damping; the damped copy that reaches the shader is
     * mDeltaArrayFaceFacotr, so a radius change rescales from these values instead of compounding.
     */
    private float[] mDeltaArray;
    private float[] mDeltaArrayFaceFacotr;
    private int mAngle;
    private boolean mIsFrontCamera;
    /**
     * Per face: left, top, right and bottom of the only region the shader may warp.
     */
    private float[] mHeadPoints;
    private int mHeadPointsLocation;
    private int mDeltaArrayLocation;

    public GPUImageThinFaceFilter() {
        // A radius of 0.1 exceeds FACESIZE_FACTOR_RADIUS_MAX, so the portrait deltas start
        // undamped.
        this(new float[] { 0.1f, 0.1f, 0.1f, 0.1f }, 4, defaultLeftContourPoints.clone(), defaultRightContourPoints.clone(), deltaBasePortrait);
    }

    public GPUImageThinFaceFilter(float[] radius, int arraySize, float[] leftContourPoints, float[] rightContourPoints, float[] deltaArray) {
        super(NO_FILTER_VERTEX_SHADER, THIN_FACE_SHADER);
        // Each face starts with left 0, top 1, right 0, bottom 1; no x satisfies 0 < x < 0, so
        // nothing is warped until setHeadPoints(int, RectF) supplies a real box.
        mHeadPoints = new float[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
        mRadius = radius;
        mArraySize = arraySize;
        mLeftContourPoints = leftContourPoints;
        mRightContourPoints = rightContourPoints;
        mDeltaArray = deltaArray;
        // Sized from the 16-entry base: one damped delta per face and contour pair.
        mDeltaArrayFaceFacotr = new float[deltaBasePortrait.length];
        mNeedRotate = false;
    }

    public GPUImageThinFaceFilter(int overrideWidth, int overrideHeight, float[] radius, int arraySize, float[] leftContourPoints, float[] rightContourPoints, float[] deltaArray) {
        this(radius, arraySize, leftContourPoints, rightContourPoints, deltaArray);
        // With both set, onOutputSizeChanged takes the aspect ratio from these instead of the
        // output size.
        mOverrideWidth = overrideWidth;
        mOverrideHeight = overrideHeight;
    }

    private boolean mNeedRotate;

    private int mOverrideWidth = -1;
    private int mOverrideHeight = -1;

    private float mAspectRatio;

    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit so getProgram refers to the built program; every set* call
        // below and in onInitialized depends on these locations.
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mFaceCountLocation = GLES20.glGetUniformLocation(getProgram(), "faceCount");
        mArraySizeLocation = GLES20.glGetUniformLocation(getProgram(), "arraySize");
        mLeftContourPointsLocation = GLES20.glGetUniformLocation(getProgram(), "leftContourPoints");
        mRightContourPointsLocation = GLES20.glGetUniformLocation(getProgram(), "rightContourPoints");
        mDeltaArrayLocation = GLES20.glGetUniformLocation(getProgram(), "deltaArray");
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            mRadiusLocation[i] = GLES20.glGetUniformLocation(getProgram(), "radius[" + i + "]");
        }

        mHeadPointsLocation = GLES20.glGetUniformLocation(getProgram(), "headPoints");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // faceCount is not uploaded here, so the uniform keeps its GL default of 0 and the shader
        // visits no faces until setFaceCount is called.
        setArraySize(mArraySize);
        // Already reads mRadius, which the constructor filled, so damping is correct even though
        // radii are uploaded afterwards.
        setDeltaArray(mDeltaArray);

        // Uploads the stored points of every face as they are, each array whole once.
        setFloatArray(mLeftContourPointsLocation, mLeftContourPoints);
        setFloatArray(mRightContourPointsLocation, mRightContourPoints);
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            // Passing false skips a delta recomputation that setDeltaArray above has already done
            // with these radii.
            setRadius(i, mRadius[i], false);
        }
        setHeadPoints();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Example: a 720×1280 output gives 1280/720 ≈ 1.778, so in the shader x = 1.0 maps to 0.5
        // + 0.5625 − 0.281 ≈ 0.781, while x = 0.5 stays at 0.5.
        if (mOverrideWidth == -1 && mOverrideHeight == -1) {
            mAspectRatio = (float) height / width;
            setAspectRatio(mAspectRatio);
            super.onOutputSizeChanged(width, height);
        } else {
            mAspectRatio = (float) mOverrideHeight / mOverrideWidth;
            setAspectRatio(mAspectRatio);
            super.onOutputSizeChanged(width, height);
        }
    }

    private void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    public void setOverrideDimension(int width, int height) {
        this.mOverrideWidth = width;
        this.mOverrideHeight = height;
    }

    public void setRadius(int face, float radius) {
        mRadius[face] = radius;
        setFloat(mRadiusLocation[face], radius);
        // Recomputes the damped deltas because the face factor depends on this radius; a face
        // outside 0..3 throws ArrayIndexOutOfBoundsException.
        setDeltaArray(mDeltaArray);
    }

    /**
     * With delta true this also recomputes the damped deltas; with false it only stores and
     * uploads the radius.
     */
    void setRadius(int face, float radius, boolean delta) {
        if (delta) {
            setRadius(face, radius);
        } else {
            mRadius[face] = radius;
            setFloat(mRadiusLocation[face], radius);
        }
    }

    public void setFaceCount(int count) {
        mFaceCount = count;
        // The shader walks faces 0 to count−1 and indexes uniform arrays sized for
        // MAX_DETECTED_FACE_COUNT faces.
        setInteger(mFaceCountLocation, mFaceCount);
    }

    private void setArraySize(int arraySize) {
        mArraySize = arraySize;
        // Number of contour pairs per face that the shader visits; deltas are indexed with a fixed
        // stride of four, so it ranges from 0 to MAX_CONTOUR_POINT_COUNT.
        setInteger(mArraySizeLocation, mArraySize);
    }

    public void setLeftContourPoints(final int face, float[] pointValues) {
        // Copies the first 8 floats (four x, y points) into the face's slot, so face 2 lands at
        // indices 16–23; left point i pairs with right point i. A pointValues array shorter than 8
        // throws.
        System.arraycopy(pointValues, 0, mLeftContourPoints, face * MAX_CONTOUR_POINT_COUNT * 2, MAX_CONTOUR_POINT_COUNT * 2);
        setFloatArray(mLeftContourPointsLocation, mLeftContourPoints);
    }

    public void setRightContourPoints(final int face, float[] pointValues) {
        // Same layout as setLeftContourPoints; the whole 32-float array is uploaded on each call.
        System.arraycopy(pointValues, 0, mRightContourPoints, face * MAX_CONTOUR_POINT_COUNT * 2, MAX_CONTOUR_POINT_COUNT * 2);
        setFloatArray(mRightContourPointsLocation, mRightContourPoints);
    }

    /**
     * isVideo picks deltaBasePortrait, otherwise deltaBaseLandscape. Each base entry is multiplied by
     * scaleValue, then reduced per face by its radius.
     */
    public void setScale(boolean isVideo, float scaleValue) {
        float[] tempDeltaArray = new float[MAX_CONTOUR_POINT_COUNT * MAX_DETECTED_FACE_COUNT];
        float[] deltaBase = getDeltaBaseArray(isVideo);
        for (int face = 0; face < MAX_DETECTED_FACE_COUNT; face++) {
            for (int i = 0; i < MAX_CONTOUR_POINT_COUNT; i++) {
                // With the portrait base and scaleValue 2, every face gets 0.01, 0.014, 0.02 and
                // 0.026; a scaleValue of 0 or below leaves no positive delta, and the shader skips
                // those pairs.
                tempDeltaArray[face * MAX_CONTOUR_POINT_COUNT + i] = deltaBase[face * MAX_CONTOUR_POINT_COUNT + i] * scaleValue;
            }
        }
        // Radius damping happens inside setDeltaArray, which keeps this array so later radius
        // changes rescale from it.
        setDeltaArray(tempDeltaArray);
    }

    public float[] getDeltaBaseArray(boolean isVideo) {
        return isVideo ? deltaBasePortrait : deltaBaseLandscape;
    }

    private void setDeltaArray(float[] deltaArray) {
        mDeltaArray = deltaArray;

        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            float faceFactor;
            // Example: radius 0.03 gives (0.03 − 0.02)/0.04 = 0.25; radius 0.022 gives 0.05, which
            // is raised to 0.1 below; the default 0.1 gives 1.
            if (mRadius[i] > FACESIZE_FACTOR_RADIUS_MAX) {
                faceFactor = 1.0f;
            } else if (mRadius[i] > FACESIZE_FACTOR_RADIUS_MIN) {
                faceFactor = (mRadius[i] - FACESIZE_FACTOR_RADIUS_MIN) / (FACESIZE_FACTOR_RADIUS_MAX - FACESIZE_FACTOR_RADIUS_MIN);
            } else {
                faceFactor = 0.1f;
            }

            // The floor also catches ramp results for radii just above MIN.
            if (faceFactor < 0.1f) {
                faceFactor = 0.1f;
            }

            for (int j = 0; j < MAX_CONTOUR_POINT_COUNT; j++) {
                mDeltaArrayFaceFacotr[i * MAX_CONTOUR_POINT_COUNT + j] = mDeltaArray[i * MAX_CONTOUR_POINT_COUNT + j] * faceFactor;
            }
        }

        setFloatArray(mDeltaArrayLocation, mDeltaArrayFaceFacotr);
    }

    public void setControlParameter(int angle, boolean isFrontCamera) {
        mAngle = angle;
        mIsFrontCamera = isFrontCamera;
    }

    public void setHeadPoints(int i, RectF rect) {
        // Pads the face rectangle by 0.1 on every side, in the units the shader compares against
        // textureCoordinate; for example, a rect spanning 0.3 to 0.7 becomes 0.2 to 0.8.
        final float pading = 0.1f;
        mHeadPoints[i * 4 + 0] = rect.left - pading;
        mHeadPoints[i * 4 + 1] = rect.top - pading;
        mHeadPoints[i * 4 + 2] = rect.right + pading;
        mHeadPoints[i * 4 + 3] = rect.bottom + pading;
        // Uploads only after face 3 is set, so callers set index 3 last or call setHeadPoints()
        // afterwards.
        if (i == 3) {
            setHeadPoints();
        }
    }

    public void setHeadPoints() {
        // Uploads all sixteen bounds at once.
        setFloatArray(mHeadPointsLocation, mHeadPoints);
    }
}
