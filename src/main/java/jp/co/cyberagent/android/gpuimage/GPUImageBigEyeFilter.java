/*
 * Enlarges eyes by warping texture coordinates in a fragment shader around up to four pairs of eye
 * centres. Centres, radii, scale, face count and bounding boxes live in Java fields and reach the
 * shader through the base filter's setters; uniform locations are looked up in onInit and the
 * stored values applied in onInitialized. For each pixel inside a face's box, the shader pulls the
 * sample point toward the left eye centre and then the right one, with y scaled about 0.5 by
 * height/width so distances are measured in output-width units. The boxes are computed on the CPU
 * by updateEyePoints, and only the first faceCount faces are tested.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

public class GPUImageBigEyeFilter extends GPUImageFilter{

    /**
     * Must equal MAX_DETECTED_FACE in the shader, since every per-face array and uniform lookup is
     * sized by it.
     */
    private static final int MAX_DETECTED_FACE_COUNT = 4;
    private int mScaleRatioLocation;
    private int mAspectRatioLocation;
    private float mAspectRatio;
    /**
     * A value of -1 in both means the real output size sets the aspect ratio.
     */
    public int mOverrideWidth;
    public int mOverrideHeight;

    private int mFaceCountLocation;
    private int mEyePointsLocation;

    private float[] mRadius = new float[MAX_DETECTED_FACE_COUNT];
    private int[] mRadiusLocation = new int[MAX_DETECTED_FACE_COUNT];
    private float[] mRadiusRight = new float[MAX_DETECTED_FACE_COUNT];
    private int[] mRadiusLocationRight = new int[MAX_DETECTED_FACE_COUNT];

    private float mScaleRatio;

    private PointF[] mLeftEyeCenter = new PointF[MAX_DETECTED_FACE_COUNT];
    private int[] mLeftEyeCenterLocation = new int[MAX_DETECTED_FACE_COUNT];

    private PointF[] mRightEyeCenter = new PointF[MAX_DETECTED_FACE_COUNT];
    private int[] mRightEyeCenterLocation = new int[MAX_DETECTED_FACE_COUNT];

    /**
     * Four floats per face: min x, max x, min y, max y in texture coordinates; the initial boxes
     * cover the whole 0..1 range.
     */
    private float[] mEyePoints = new float[] {0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 1f};

    private int mFaceCount;

    /**
     * Inside a radius, alpha = 1 - scaleRatio*(r/radius - 1)^2; with scale 0.3 and r at half the
     * radius, alpha = 1 - 0.3*0.25 = 0.925, so the sample sits closer to the centre and the area
     * is magnified, while alpha reaches 1 at the edge for a seamless border. The left warp's
     * output feeds the right warp.
     */
    public static final String BIG_EYE_SHADER =
            "precision highp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const int MAX_DETECTED_FACE = 4;\n" +
            "\n" +
            "uniform highp float scaleRatio;\n" +
            "uniform highp float radius[MAX_DETECTED_FACE];\n" +
            "uniform highp float radiusRight[MAX_DETECTED_FACE];\n" +
            "uniform highp vec2 leftEyeCenterPosition[MAX_DETECTED_FACE];\n" +
            "uniform highp vec2 rightEyeCenterPosition[MAX_DETECTED_FACE];\n" +
            "uniform float aspectRatio;\n" +
            "uniform int faceCount;\n" +
            "uniform float eyePoints[4 * MAX_DETECTED_FACE];\n" +
            "\n" +
            "highp vec2 warpPositionToUse(vec2 centerPostion, vec2 currentPosition, float radius, float scaleRatio, float aspectRatio)\n" +
            "{\n" +
            "    vec2 positionToUse = currentPosition;\n" +
            "\n" +
            "    vec2 currentPositionToUse = vec2(currentPosition.x, currentPosition.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
            "    vec2 centerPostionToUse = vec2(centerPostion.x, centerPostion.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
            "\n" +
            "    float r = distance(currentPositionToUse, centerPostionToUse);\n" +
            "\n" +
            "    if(r < radius)\n" +
            "    {\n" +
            "        float alpha = 1.0 - scaleRatio * pow(r / radius - 1.0, 2.0);\n" +
            "        positionToUse = centerPostion + alpha * (currentPosition - centerPostion);\n" +
            "        //positionToUse = vec2(0,0);\n" +
            "    }\n" +
            "\n" +
            "    //if(r < radius && r > radius * 0.9)\n" +
            "    //{\n" +
            "    //    positionToUse = vec2(0,0);\n" +
            "    //}\n" +
            "\n" +
            "    return positionToUse;\n" +
            "\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 positionToUse = textureCoordinate;\n" +
            "\n" +
            "    if (scaleRatio > 0.0)\n" +
            "    {\n" +
            "       for (int i = 0; i < faceCount; i++) {\n" +
            "           if (positionToUse.x > eyePoints[i * 4 + 0] && positionToUse.x < eyePoints[i * 4 + 1]\n" +
            "               && positionToUse.y > eyePoints[i * 4 + 2] && positionToUse.y < eyePoints[i * 4 + 3]) {\n" +
            "              positionToUse = warpPositionToUse(leftEyeCenterPosition[i], positionToUse, radius[i], scaleRatio, aspectRatio);\n" +
            "              positionToUse = warpPositionToUse(rightEyeCenterPosition[i], positionToUse, radiusRight[i], scaleRatio, aspectRatio);\n" +
            "           }\n" +
            "       }\n" +
            "    }\n" +
            "\n" +
            "    gl_FragColor = texture2D(inputImageTexture, positionToUse);   \n" +
            "}\n";
    /**
     * Padding added to each box in texture coordinates, wider in x than in y.
     */
    private static final float toleranceX = 0.1f;
    private static final float toleranceY = 0.02f;

    public GPUImageBigEyeFilter() {
        // Zero radii and zero scale mean no warp, since the shader warps only when scaleRatio is
        // above 0.
        this(new float[] {0f, 0f, 0f, 0f}, 0f, new PointF[] {new PointF(0f, 0f), new PointF(0f, 0f), new PointF(0f, 0f), new PointF(0f, 0f)}, new PointF[] {new PointF(0f, 0f), new PointF(0f, 0f), new PointF(0f, 0f), new PointF(0f, 0f)});
    }
    private int mAngle;
    private boolean mIsFrontCamera;

    public GPUImageBigEyeFilter(
            final float[] radius,
            final float scaleRatio,
            final PointF[] leftEyeCenter,
            final PointF[] rightEyeCenter) {
        // Pass-through vertex shader that hands texture coordinates to the fragment stage
        // unchanged.
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", BIG_EYE_SHADER);
        mOverrideWidth = -1;
        mOverrideHeight = -1;
        // The radius and centre arrays are kept by reference, so later writes by the caller change
        // this filter's stored values.
        mRadius = radius;
        // The right radii start as a copy of the same values, so each eye keeps its own radius.
        mRadiusRight = radius.clone();
        mScaleRatio = scaleRatio;
        mLeftEyeCenter = leftEyeCenter;
        mRightEyeCenter = rightEyeCenter;
        mAngle = 0;
        mIsFrontCamera = true;
    }

    public GPUImageBigEyeFilter(
            final int overrideWidth,
            final int overrideHeight,
            final float[] radius,
            final float scaleRatio,
            final PointF[] leftEyeCenter,
            final PointF[] rightEyeCenter) {
        this(radius, scaleRatio, leftEyeCenter, rightEyeCenter);
        mOverrideWidth = overrideWidth;
        mOverrideHeight = overrideHeight;

    }

    @Override
    public void onInit() {

        super.onInit();

        // Locations are fetched per array element because each radius and centre is uploaded one
        // at a time.
        mScaleRatioLocation = GLES20.glGetUniformLocation(getProgram(), "scaleRatio");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mFaceCountLocation = GLES20.glGetUniformLocation(getProgram(), "faceCount");
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            mRadiusLocation[i] = GLES20.glGetUniformLocation(getProgram(), "radius[" + i + "]");
            mRadiusLocationRight[i] = GLES20.glGetUniformLocation(getProgram(), "radiusRight[" + i + "]");
            mLeftEyeCenterLocation[i] = GLES20.glGetUniformLocation(getProgram(), "leftEyeCenterPosition[" + i + "]");
            mRightEyeCenterLocation[i] = GLES20.glGetUniformLocation(getProgram(), "rightEyeCenterPosition[" + i + "]");
        }
        // One location for the whole array; setEyePoints writes all 16 floats through it.
        mEyePointsLocation = GLES20.glGetUniformLocation(getProgram(), "eyePoints");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Values stored before GL setup are uploaded here, once the program exists.
        setScale(mScaleRatio);
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            // The one-value form would copy the left radius over the right, so both go together.
            setRadius(i, mRadius[i], mRadiusRight[i]);
            setLeftCenter(i, mLeftEyeCenter[i]);
            setRightCenter(i, mRightEyeCenter[i]);
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // A 720x1280 output gives 1280/720 = 1.78; with override dimensions set, those replace the
        // real size in the ratio.
        if (mOverrideWidth == -1 && mOverrideHeight == -1) {
            mAspectRatio = ((float) height) / width;
            setAspectRatio(mAspectRatio);
            super.onOutputSizeChanged(width, height);
        } else {
            mAspectRatio = ((float) mOverrideHeight) / mOverrideWidth;
            setAspectRatio(mAspectRatio);
            super.onOutputSizeChanged(width, height);
        }
    }

    private void setAspectRatio(float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    /**
     * Only stores the sizes; they take effect at the next onOutputSizeChanged.
     */
    public void setOverrideDimension(int width, int height) {
        mOverrideWidth = width;
        mOverrideHeight = height;
    }

    /**
     * The shader tests boxes of faces 0 to faceCount-1 only, so 0 leaves the image unwarped.
     */
    public void setFaceCount(int faceCount) {
        mFaceCount = faceCount;
        setInteger(mFaceCountLocation, mFaceCount);
    }

    /**
     * Also overwrites the right radius with the same value.
     */
    public void setRadius(final int index, final float radius) {
        mRadius[index] = radius;
        setFloat(mRadiusLocation[index], mRadius[index]);
        setRadiusRight(index, radius);
    }

    public void setRadiusRight(final int index, final float radius) {
        mRadiusRight[index] = radius;
        setFloat(mRadiusLocationRight[index], mRadiusRight[index]);
    }

    /**
     * Sets each eye's radius separately, so left and right may differ.
     */
    public void setRadius(final int index, final float radius, final float radiusRight) {
        mRadius[index] = radius;
        setFloat(mRadiusLocation[index], mRadius[index]);
        mRadiusRight[index] = radiusRight;
        setFloat(mRadiusLocationRight[index], mRadiusRight[index]);
    }

    /**
     * A scale of zero or below turns the warp off for every pixel.
     */
    public void setScale(final float scale) {
        mScaleRatio = scale;
        setFloat(mScaleRatioLocation, mScaleRatio);
    }

    /**
     * The index must be 0 to 3; the new centre does not move the face box until updateEyePoints
     * runs.
     */
    public void setLeftCenter(final int index, final PointF point) {
        mLeftEyeCenter[index] = point;
        setPoint(mLeftEyeCenterLocation[index], mLeftEyeCenter[index]);
    }

    public void setRightCenter(final int index, final PointF point) {
        mRightEyeCenter[index] = point;
        setPoint(mRightEyeCenterLocation[index], mRightEyeCenter[index]);
    }

    /**
     * Only records the angle and camera side; no uniform is set.
     */
    public void setControlParameter(int angle, boolean isFrontCamera) {
        mAngle = angle;
        mIsFrontCamera = isFrontCamera;
    }

    /**
     * Boxes are computed here, not in the shader, so call this after changing centres or radii.
     * Each box grows by the larger of its face's two radii, so neither eye's warp is cut off. All
     * four faces are computed, so every centre entry must be non-null. For example, eyes at
     * (0.4, 0.5) and (0.6, 0.5) with radius 0.05 give x 0.25..0.75 and y 0.43..0.57.
     */
    public void updateEyePoints() {
        for (int i = 0; i < MAX_DETECTED_FACE_COUNT; i++) {
            float radius = Math.max(mRadius[i], mRadiusRight[i]);
            mEyePoints[i * 4 + 0] = Math.min(mLeftEyeCenter[i].x, mRightEyeCenter[i].x) - toleranceX - radius;
            mEyePoints[i * 4 + 1] = Math.max(mLeftEyeCenter[i].x, mRightEyeCenter[i].x) + toleranceX + radius;
            mEyePoints[i * 4 + 2] = Math.min(mLeftEyeCenter[i].y, mRightEyeCenter[i].y) - toleranceY - radius;
            mEyePoints[i * 4 + 3] = Math.max(mLeftEyeCenter[i].y, mRightEyeCenter[i].y) + toleranceY + radius;
        }
        // Uploads the boxes of all four faces, including those beyond faceCount.
        setEyePoints();
    }

    public void setEyePoints() {
        // Writes all 16 floats of the current boxes as they stand.
        setFloatArray(mEyePointsLocation, mEyePoints);
    }
}
