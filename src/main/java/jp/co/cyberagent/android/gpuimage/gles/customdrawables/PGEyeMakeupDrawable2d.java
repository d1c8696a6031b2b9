/*
 * Builds a triangle mesh that maps an eye-makeup texture onto one eye region of a face, driven by
 * an array of face key points. On init or update, KeyPointsConverter stores the key points and
 * derives extra points from them: perpendicular projections, evenly spaced points along segments,
 * and spline midpoints from SplineInterpolator. Its convert method then resolves any index to a
 * position, shifted when the image and display aspect ratios differ. updateVertexAndTextureArray
 * walks the chosen index table, writing positions normalized to -1..1 and fixed UVs from
 * TEXTURE_COORD_MAP, and the init/update hooks copy these into mVertexArray and mTexCoordArray
 * with draw mode GL_TRIANGLES. The converter's type must be set before any update, which the
 * constructor does before calling super.init.
 */
package jp.co.cyberagent.android.gpuimage.gles.customdrawables;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.elmevia.baselib.launch.Logger;

import java.nio.Buffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.PGCustomizableDrawable2d;

/**
 * Each instance draws one eye, chosen by TYPE. RIGHT and STATIC_LEFT use
 * LEFT_EYE_MAKEUP_VERTEX_ARRAY, while LEFT and STATIC_RIGHT use RIGHT_EYE_MAKEUP_VERTEX_ARRAY. The
 * converter, the mesh builder and the debug set all follow this same pairing, so the computed
 * point ids the converter fills are the ones the chosen table asks for.
 */
public class PGEyeMakeupDrawable2d extends PGCustomizableDrawable2d {

    private static final boolean TEXTURE_DEBUG = false;

    // =========================================debug start===========================================
    private static final boolean VERTEX_DEBUG = false;
    /**
     * Holds the distinct key-point indices of this instance's triangle table. It is filled once by
     * initDebugVertexSetIfNeeded and never cleared. Either table yields 30 distinct indices, so
     * getDebugVertexArray returns 60 floats.
     */
    private final Set<Integer> VERTEX_COORD_SET = new HashSet<>();
    // =========================================debug end===========================================

    public enum TYPE {
        /**
         * No switch in this class handles UNKNOWN. The key points are stored but nothing is
         * computed, and the vertex and texture arrays stay all zero.
         */
        UNKNOWN,
        LEFT,
        RIGHT,
        /**
         * The STATIC_ types flip the vertex y axis and keep texture y as stored, while LEFT and
         * RIGHT do the reverse. Either way exactly one of the two is flipped.
         */
        STATIC_LEFT,
        STATIC_RIGHT
    }

    // Triangles as triples of key point indices; indices above CUSTOM_EYE_POINT_START are computed points
    private static final int[] LEFT_EYE_MAKEUP_VERTEX_ARRAY = {
            43, 33, 18,
            33, 1011, 18,
            1011, 1007, 18,
            1011, 69, 1007,
            69, 1012, 1007,
            1012, 1008, 1007,
            1012, 32, 1008,
            32, 1013, 1008,
            1013, 1009, 1008,
            1013, 72, 1009,
            72, 1014, 1009,
            1014, 1010, 1009,
            1014, 31, 1010,
            31, 15, 1010,
            31, 1001, 15,
            33, 1015, 1011,
            1015, 1019, 1011,
            1019, 69, 1011,
            1019, 1016, 69,
            1016, 1012, 69,
            1016, 34, 1012,
            34, 32, 1012,
            34, 1013, 32,
            34, 1017, 1013,
            1017, 72, 1013,
            1017, 71, 72,
            71, 1014, 72,
            71, 1018, 1014,
            1018, 31, 1014,
            42, 33, 43,
            42, 1003, 33,
            1003, 1015, 33,
            1003, 1019, 1015,
            1003, 1004, 1019,
            1004, 1016, 1019,
            1004, 34, 1016,
            1004, 1005, 34,
            1005, 1017, 34,
            1005, 71, 1017,
            1005, 1006, 71,
            1006, 1018, 71,
            1006, 31, 1018,
            1006, 1002, 31,
            1002, 1001, 31
    };

    /**
     * Mirrors the left table row for row with right-side indices: 43→35, 33→29, 18→24, and
     * computed ids shifted by 100, e.g. 1011→1111. It also has 44 triangles (132 indices), so
     * arrays sized from the left table fit it exactly.
     */
    private static final int[] RIGHT_EYE_MAKEUP_VERTEX_ARRAY = {
            35, 29, 24,
            29, 1111, 24,
            1111, 1107, 24,
            1111, 68, 1107,
            68, 1112, 1107,
            1112, 1108, 1107,
            1112, 28, 1108,
            28, 1113, 1108,
            1113, 1109, 1108,
            1113, 65, 1109,
            65, 1114, 1109,
            1114, 1110, 1109,
            1114, 27, 1110,
            27, 21, 1110,
            27, 1101, 21,
            29, 1115, 1111,
            1115, 1119, 1111,
            1119, 68, 1111,
            1119, 1116, 68,
            1116, 1112, 68,
            1116, 30, 1112,
            30, 28, 1112,
            30, 1113, 28,
            30, 1117, 1113,
            1117, 65, 1113,
            1117, 66, 65,
            66, 1114, 65,
            66, 1118, 1114,
            1118, 27, 1114,
            36, 29, 35,
            36, 1103, 29,
            1103, 1115, 29,
            1103, 1119, 1115,
            1103, 1104, 1119,
            1104, 1116, 1119,
            1104, 30, 1116,
            1104, 1105, 30,
            1105, 1117, 30,
            1105, 66, 1117,
            1105, 1106, 66,
            1106, 1118, 66,
            1106, 27, 1118,
            1106, 1102, 27,
            1102, 1101, 27
    };

    /**
     * Fixed UV per vertex index, shared by all instances. It has 30 entries per side and covers
     * every index in both triangle tables, so the null checks in updateVertexAndTextureArray never
     * skip a texture slot. Counterpart indices on the two sides share identical UVs, so both eyes
     * sample the same texture layout.
     */
    private static final Map<Integer, PointF> TEXTURE_COORD_MAP = new HashMap<>();

    static {
        // Left-side block: landmark indices below 1000 and computed ids 1001–1019.
        TEXTURE_COORD_MAP.put(33, new PointF(0.27988946F, 0.4339994F));
        TEXTURE_COORD_MAP.put(1013, new PointF(0.56339216F, 0.50446284F));
        TEXTURE_COORD_MAP.put(1007, new PointF(0.381117F, 0.7011589F));
        TEXTURE_COORD_MAP.put(1005, new PointF(0.6348283F, 0.22563004F));
        TEXTURE_COORD_MAP.put(72, new PointF(0.62678456F, 0.5015621F));
        TEXTURE_COORD_MAP.put(71, new PointF(0.62954473F, 0.42453754F));
        TEXTURE_COORD_MAP.put(1017, new PointF(0.5593337F, 0.4121735F));
        TEXTURE_COORD_MAP.put(15, new PointF(0.8639231F, 0.69652355F));
        TEXTURE_COORD_MAP.put(1003, new PointF(0.3319373F, 0.20416176F));
        TEXTURE_COORD_MAP.put(42, new PointF(0.18049204F, 0.1934273F));
        TEXTURE_COORD_MAP.put(1018, new PointF(0.67834044F, 0.44307053F));
        TEXTURE_COORD_MAP.put(1002, new PointF(0.93771935F, 0.24709845F));
        TEXTURE_COORD_MAP.put(1016, new PointF(0.43848717F, 0.40001965F));
        TEXTURE_COORD_MAP.put(1008, new PointF(0.5018184F, 0.6999999F));
        TEXTURE_COORD_MAP.put(69, new PointF(0.39020514F, 0.4823272F));
        TEXTURE_COORD_MAP.put(1006, new PointF(0.7862737F, 0.23636425F));
        TEXTURE_COORD_MAP.put(43, new PointF(0.100000024F, 0.41960096F));
        TEXTURE_COORD_MAP.put(1009, new PointF(0.62251997F, 0.6988412F));
        TEXTURE_COORD_MAP.put(1004, new PointF(0.4833827F, 0.2148957F));
        TEXTURE_COORD_MAP.put(34, new PointF(0.48912227F, 0.4052664F));
        TEXTURE_COORD_MAP.put(1019, new PointF(0.3878522F, 0.40074205F));
        TEXTURE_COORD_MAP.put(18, new PointF(0.26041532F, 0.7023177F));
        TEXTURE_COORD_MAP.put(1010, new PointF(0.7432215F, 0.69768226F));
        TEXTURE_COORD_MAP.put(1015, new PointF(0.3338709F, 0.41506684F));
        TEXTURE_COORD_MAP.put(32, new PointF(0.5F, 0.5F));
        TEXTURE_COORD_MAP.put(1001, new PointF(0.8998151F, 0.4779382F));
        TEXTURE_COORD_MAP.put(1011, new PointF(0.33504725F, 0.46006954F));
        TEXTURE_COORD_MAP.put(1014, new PointF(0.67696023F, 0.48621905F));
        TEXTURE_COORD_MAP.put(31, new PointF(0.72713614F, 0.4656992F));
        TEXTURE_COORD_MAP.put(1012, new PointF(0.44510257F, 0.49416304F));
        // Right-side block: the same values in the same order as the left block, under the
        // mirrored indices (33→29, 1013→1113, 1007→1107 and so on).
        TEXTURE_COORD_MAP.put(29, new PointF(0.27988946F, 0.4339994F));
        TEXTURE_COORD_MAP.put(1113, new PointF(0.56339216F, 0.50446284F));
        TEXTURE_COORD_MAP.put(1107, new PointF(0.381117F, 0.7011589F));
        TEXTURE_COORD_MAP.put(1105, new PointF(0.6348283F, 0.22563004F));
        TEXTURE_COORD_MAP.put(65, new PointF(0.62678456F, 0.5015621F));
        TEXTURE_COORD_MAP.put(66, new PointF(0.62954473F, 0.42453754F));
        TEXTURE_COORD_MAP.put(1117, new PointF(0.5593337F, 0.4121735F));
        TEXTURE_COORD_MAP.put(21, new PointF(0.8639231F, 0.69652355F));
        TEXTURE_COORD_MAP.put(1103, new PointF(0.3319373F, 0.20416176F));
        TEXTURE_COORD_MAP.put(36, new PointF(0.18049204F, 0.1934273F));
        TEXTURE_COORD_MAP.put(1118, new PointF(0.67834044F, 0.44307053F));
        TEXTURE_COORD_MAP.put(1102, new PointF(0.93771935F, 0.24709845F));
        TEXTURE_COORD_MAP.put(1116, new PointF(0.43848717F, 0.40001965F));
        TEXTURE_COORD_MAP.put(1108, new PointF(0.5018184F, 0.6999999F));
        TEXTURE_COORD_MAP.put(68, new PointF(0.39020514F, 0.4823272F));
        TEXTURE_COORD_MAP.put(1106, new PointF(0.7862737F, 0.23636425F));
        TEXTURE_COORD_MAP.put(35, new PointF(0.100000024F, 0.41960096F));
        TEXTURE_COORD_MAP.put(1109, new PointF(0.62251997F, 0.6988412F));
        TEXTURE_COORD_MAP.put(1104, new PointF(0.4833827F, 0.2148957F));
        TEXTURE_COORD_MAP.put(30, new PointF(0.48912227F, 0.4052664F));
        TEXTURE_COORD_MAP.put(1119, new PointF(0.3878522F, 0.40074205F));
        TEXTURE_COORD_MAP.put(24, new PointF(0.26041532F, 0.7023177F));
        TEXTURE_COORD_MAP.put(1110, new PointF(0.7432215F, 0.69768226F));
        TEXTURE_COORD_MAP.put(1115, new PointF(0.3338709F, 0.41506684F));
        TEXTURE_COORD_MAP.put(28, new PointF(0.5F, 0.5F));
        TEXTURE_COORD_MAP.put(1101, new PointF(0.8998151F, 0.4779382F));
        TEXTURE_COORD_MAP.put(1111, new PointF(0.33504725F, 0.46006954F));
        TEXTURE_COORD_MAP.put(1114, new PointF(0.67696023F, 0.48621905F));
        TEXTURE_COORD_MAP.put(27, new PointF(0.72713614F, 0.4656992F));
        TEXTURE_COORD_MAP.put(1112, new PointF(0.44510257F, 0.49416304F));
    }

    /**
     * One x,y pair per table index: 132 × 2 = 264 floats. The same size serves both tables, and
     * the arrays are reused on every update.
     */
    private float[] mEyeMakeupVertexArray = new float[LEFT_EYE_MAKEUP_VERTEX_ARRAY.length * 2];
    private float[] mEyeMakeupTextureArray = new float[LEFT_EYE_MAKEUP_VERTEX_ARRAY.length * 2];
    private float mDisplayWidth;
    private float mDisplayHeight;

    /**
     * These are package-visible because KeyPointsConverter.convert reads them through its owner
     * reference to decide whether to letterbox points.
     */
    float mImageRatio;
    float mDisplayRatio;

    /**
     * Created during field initialization with this as owner, before the constructor body runs.
     * Its type is therefore unset until setType is called in the constructor.
     */
    private KeyPointsConverter mKeyPointsConverter = new KeyPointsConverter(this);

    /**
     * Fixed for the instance's lifetime; only the constructor assigns it. That is why the debug
     * set and the texture buffer can be filled once and reused.
     */
    private TYPE mType;


    /**
     * Uses the image size as the display size, so both ratios are equal and convert applies no
     * aspect shift.
     */
    public PGEyeMakeupDrawable2d(TYPE type, PointF[] coordinates, float width, float height) {
        this(type, coordinates, width, height, width, height);
    }

    /**
     * width and height describe the key-point image and go to super.init. The display size only
     * feeds mDisplayRatio and is stored in the display fields.
     */
    public PGEyeMakeupDrawable2d(TYPE type, PointF[] coordinates, float width, float height, float displayWidth, float displayHeight) {
        mType = type;

        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;

        // The ratios are computed before super.init because updateVertexAndTextureArray calls
        // convert, which reads both ratios. Example: a 720×1280 image gives 0.5625; a 1080×1920
        // display gives the same 0.5625, so no shift.
        mImageRatio = width / height;
        mDisplayRatio = displayWidth / displayHeight;

        // The converter's switch reads this type, so it must be set before any key-point update
        // reaches it.
        mKeyPointsConverter.setType(mType);

        super.init(coordinates, width, height);
    }

    /**
     * Fills the float arrays from the first key points and wraps each in a new buffer. It returns
     * the float count, 264 (132 indices × 2).
     */
    @Override
    protected int onCoordinatesInited(PointF[] coordinates) {
        updateVertexAndTextureArray(coordinates);

        mVertexArray = GlUtil.createFloatBuffer(mEyeMakeupVertexArray);
        mTexCoordArray = GlUtil.createFloatBuffer(mEyeMakeupTextureArray);

        return LEFT_EYE_MAKEUP_VERTEX_ARRAY.length * 2;
    }

    /**
     * Recomputes the geometry for new key points. It creates buffers only if they are missing and
     * otherwise refills the existing vertex buffer in place.
     */
    @Override
    protected int onCoordinatesUpdated(PointF[] coordinates) {
        updateVertexAndTextureArray(coordinates);

        if (mVertexArray == null) {
            mVertexArray = GlUtil.createFloatBuffer(mEyeMakeupVertexArray);
        } else {
            // put writes from the current position and leaves the position at the end. Rewinding
            // to 0 makes later reads start at the first vertex again.
            mVertexArray.put(mEyeMakeupVertexArray);
            mVertexArray.position(0);
        }

        if (mTexCoordArray == null) {
            mTexCoordArray = GlUtil.createFloatBuffer(mEyeMakeupTextureArray);
        } else {
            // The texture values depend only on the fixed type and the static map, so the existing
            // buffer already holds them and only needs rewinding.
            mTexCoordArray.position(0);
        }

        return LEFT_EYE_MAKEUP_VERTEX_ARRAY.length * 2;
    }

    /**
     * Divides the coordinate length by the components per vertex. With 264 floats and 2 components
     * that gives 132 vertices, one per table index, drawn three at a time as independent
     * triangles.
     */
    @Override
    protected void onPostInited() {
        mVertexCount = mCoordLength / mCoordsPerVertex;
        mGLDrawMode = GLES20.GL_TRIANGLES;
    }

    /**
     * Only the count is refreshed here; the draw mode set at init stays GL_TRIANGLES.
     */
    @Override
    protected void onPostUpdated() {
        mVertexCount = mCoordLength / mCoordsPerVertex;
    }

    /**
     * Returns one normalized x,y pair per distinct table index, for plotting the mesh points.
     * Passing null reuses whatever key points the converter last received.
     */
    public float[] getDebugVertexArray(PointF[] coordinates) {

        // 1. 将顶点加入到一个Set中
        initDebugVertexSetIfNeeded(mType);
        // The array is sized from the distinct-index set, not the 132-entry table. For UNKNOWN the
        // set stays empty and an empty array is returned.
        float[] vertexArray = new float[VERTEX_COORD_SET.size() * 2];
        if (coordinates != null) {
            mKeyPointsConverter.update(coordinates);
        }

        int index = 0;
        // Iteration follows HashSet order, so pairs are not in table order and cannot be matched
        // to triangles by position.
        for (Integer pointIndex : VERTEX_COORD_SET) {
            // 2. 通过KeyPointsConverter 获取对应的顶点坐标(动点，静点都需要）
            PointF point = mKeyPointsConverter.convert(pointIndex);
            if (point != null) {
                // 3. 将坐标归一化到-1-1的范围内
                vertexArray[index * 2] = point.x / mWidth * 2 - 1;
                vertexArray[index * 2 + 1] = point.y / mHeight * 2 - 1;

            } else {
                // The slot keeps its zero values, but index still advances, so later points stay
                // in their own slots.
                Logger.error("get null point!");
            }
            index++;
        }

        return vertexArray;
    }

    /**
     * Fills the set only while it is empty. A type with no table (UNKNOWN) returns early and
     * leaves it empty, so each later call tries again.
     */
    private void initDebugVertexSetIfNeeded(TYPE type) {
        if (VERTEX_COORD_SET.isEmpty()) {
            int[] temp = null;
            switch (type) {
                case RIGHT:
                case STATIC_LEFT:
                    temp = LEFT_EYE_MAKEUP_VERTEX_ARRAY;
                    break;

                case LEFT:
                case STATIC_RIGHT:
                    temp = RIGHT_EYE_MAKEUP_VERTEX_ARRAY;
                    break;

                default:
                    return;
            }


            // The ints are boxed first because Arrays.asList on an int[] would give a one-element
            // List<int[]> rather than a list of indices. addAll then drops the duplicates shared
            // between triangles.
            Integer[] wrappedTemp = new Integer[temp.length];
            for (int i = 0; i < temp.length; i++) {
                wrappedTemp[i] = temp[i];
            }
            VERTEX_COORD_SET.addAll(Arrays.asList(wrappedTemp));
        }
    }

    /**
     * Refreshes the converter, then fills both float arrays from the type's triangle table.
     * Vertices come from convert, normalized by mWidth and mHeight; UVs come from
     * TEXTURE_COORD_MAP.
     */
    private void updateVertexAndTextureArray(PointF[] keyPoints) {
        mKeyPointsConverter.update(keyPoints);

        // With no UNKNOWN case, that type leaves both arrays as they were.
        switch (mType) {

            case RIGHT:
                for (int i = 0; i < LEFT_EYE_MAKEUP_VERTEX_ARRAY.length; i++) {
                    PointF coord = mKeyPointsConverter.convert(LEFT_EYE_MAKEUP_VERTEX_ARRAY[i]);
                    if (coord != null) {
                        // Here y is normalized without a flip, the same as x: y = 0 maps to -1.
                        mEyeMakeupVertexArray[2 * i] = coord.x / mWidth * 2 - 1;
                        mEyeMakeupVertexArray[2 * i + 1] = coord.y / mHeight * 2 - 1;
                    }
                }

                for (int i = 0; i < LEFT_EYE_MAKEUP_VERTEX_ARRAY.length; i++) {
                    PointF coord = TEXTURE_COORD_MAP.get(LEFT_EYE_MAKEUP_VERTEX_ARRAY[i]);
                    if (coord != null) {
                        mEyeMakeupTextureArray[2 * i] = coord.x;
                        // The texture y is flipped instead: a stored y of 0.4339994 becomes
                        // 0.5660006.
                        mEyeMakeupTextureArray[2 * i + 1] = 1 - coord.y;
                    }
                }
                break;

            case STATIC_LEFT:
                for (int i = 0; i < LEFT_EYE_MAKEUP_VERTEX_ARRAY.length; i++) {
                    PointF coord = mKeyPointsConverter.convert(LEFT_EYE_MAKEUP_VERTEX_ARRAY[i]);
                    if (coord != null) {
                        mEyeMakeupVertexArray[2 * i] = coord.x / mWidth * 2 - 1;
                        // The vertex y is flipped here: y = 0 maps to 1 and y = mHeight maps to
                        // -1.
                        mEyeMakeupVertexArray[2 * i + 1] = 1 - coord.y / mHeight * 2;
                    }
                }

                for (int i = 0; i < LEFT_EYE_MAKEUP_VERTEX_ARRAY.length; i++) {
                    PointF coord = TEXTURE_COORD_MAP.get(LEFT_EYE_MAKEUP_VERTEX_ARRAY[i]);
                    if (coord != null) {
                        mEyeMakeupTextureArray[2 * i] = coord.x;
                        // The texture y is kept as stored, since the vertex y is already flipped.
                        mEyeMakeupTextureArray[2 * i + 1] = coord.y;
                    }
                }
                break;

            case LEFT:
                for (int i = 0; i < RIGHT_EYE_MAKEUP_VERTEX_ARRAY.length; i++) {
                    PointF coord = mKeyPointsConverter.convert(RIGHT_EYE_MAKEUP_VERTEX_ARRAY[i]);
                    if (coord != null) {
                        // The same as RIGHT, but driven by the right-side table and the
                        // converter's right-side ids 1101–1119.
                        mEyeMakeupVertexArray[2 * i] = coord.x / mWidth * 2 - 1;
                        mEyeMakeupVertexArray[2 * i + 1] = coord.y / mHeight * 2 - 1;
                    }
                }

                for (int i = 0; i < RIGHT_EYE_MAKEUP_VERTEX_ARRAY.length; i++) {
                    PointF coord = TEXTURE_COORD_MAP.get(RIGHT_EYE_MAKEUP_VERTEX_ARRAY[i]);
                    if (coord != null) {
                        mEyeMakeupTextureArray[2 * i] = coord.x;
                        mEyeMakeupTextureArray[2 * i + 1] = 1 - coord.y;

                    }
                }
                break;

            case STATIC_RIGHT:
                for (int i = 0; i < RIGHT_EYE_MAKEUP_VERTEX_ARRAY.length; i++) {
                    PointF coord = mKeyPointsConverter.convert(RIGHT_EYE_MAKEUP_VERTEX_ARRAY[i]);
                    if (coord != null) {
                        mEyeMakeupVertexArray[2 * i] = coord.x / mWidth * 2 - 1;
                        // The same flip as STATIC_LEFT, applied to the right-side table.
                        mEyeMakeupVertexArray[2 * i + 1] = 1 - coord.y / mHeight * 2;
                    }
                }

                for (int i = 0; i < RIGHT_EYE_MAKEUP_VERTEX_ARRAY.length; i++) {
                    PointF coord = TEXTURE_COORD_MAP.get(RIGHT_EYE_MAKEUP_VERTEX_ARRAY[i]);
                    if (coord != null) {
                        mEyeMakeupTextureArray[2 * i] = coord.x;
                        mEyeMakeupTextureArray[2 * i + 1] = coord.y;
                    }
                }
                break;
        }
    }


    /**
     * A non-static inner class, so instances need an enclosing drawable; KeyPointsConverter
     * creates them with owner.new. It interpolates a point chain with cubic Hermite segments whose
     * tangents come from central differences.
     */
    public final class SplineInterpolator {
        /**
         * A slope magnitude above 1 (steeper than 45°) switches interpolation to treat y as the
         * parameter.
         */
        private static final float TANGENT_BOUNDARY = 1f;
        /**
         * mMx[i] is the dy/dx tangent at input point i and mMy[i] is the dx/dy tangent. A zero
         * denominator gives positive infinity.
         */
        private float[]            mMx;
        private float[]            mMy;
        /**
         * Holds the input points with one extrapolated point added before and one after, so that
         * central differences exist at both ends.
         */
        private PointF[]           mPoints;

        public SplineInterpolator(PointF[] points) {
            update(points);
        }

        /**
         * Null or empty input leaves the previous state intact. At least two points are needed,
         * since points[1] and points[length - 2] are read. The array is copied by reference into
         * mPoints, so the PointF objects are shared with the caller.
         */
        public final void update(PointF[] points) {
            if (null != points && points.length != 0) {
                mPoints = new PointF[points.length + 2];
                mMx = new float[points.length];
                mMy = new float[points.length];

                // The phantom end points reflect the neighbour through the end point. For
                // (0,0),(1,1),…,(3,2) the front is (-1,-1) and the back is 2·(3,2) − (1,1) =
                // (5,3).
                mPoints[0] = new PointF(2 * points[0].x - points[1].x, 2 * points[0].y - points[1].y);
                System.arraycopy(points, 0, mPoints, 1, points.length);
                mPoints[mPoints.length - 1] = new PointF(2 * points[points.length - 1].x - points[points.length - 2].x, 2 * points[points.length - 1].y
                        - points[points.length - 2].y);

                float gapx, gapy;
                // Padded index i and i+2 straddle input point i. Example with padded points
                // (-1,-1),(0,0),(1,1),(3,2),(5,3): mMx[0] = 2/2 = 1 and mMx[1] = (2−0)/(3−0) ≈
                // 0.667.
                for (int i = 0; i < points.length; i++) {
                    gapx = mPoints[i + 2].x - mPoints[i].x;
                    gapy = mPoints[i + 2].y - mPoints[i].y;
                    mMx[i] = gapx == 0 ? Float.POSITIVE_INFINITY : (mPoints[i + 2].y - mPoints[i].y) / gapx;
                    mMy[i] = gapy == 0 ? Float.POSITIVE_INFINITY : (mPoints[i + 2].x - mPoints[i].x) / gapy;
                }
            }
        }

        /**
         * Interpolates between neighbouring input points index and index + 1.
         */
        public final PointF interpolate(int index, float amount) {
            return interpolate(index, index + 1, amount);
        }

        /**
         * amount runs from 0 (lowerIndex) to 1 (higherIndex). Indices refer to the unpadded input,
         * and higherIndex may skip points, as in the (0, 2) spans used by the converter. The
         * result is null until update has been given points.
         */
        public final PointF interpolate(int lowerIndex, int higherIndex, float amount) {
            PointF interpolatePoint = null;
            if (null != mPoints && mPoints.length != 0) {
                // The +1 offset skips the front phantom point in mPoints.
                PointF lowerPoint = mPoints[lowerIndex + 1];
                PointF higherPoint = mPoints[higherIndex + 1];
                float x;
                float y;
                // The branch is chosen from the tangents at lowerIndex and lowerIndex + 1, even
                // when higherIndex lies further away. Either one being steep selects the
                // y-parameter form.
                if (Math.abs(mMx[lowerIndex]) > TANGENT_BOUNDARY || Math.abs(mMx[lowerIndex + 1]) > TANGENT_BOUNDARY) {
                    // 斜率较大时以y为自变量计算x
                    float dy = higherPoint.y - lowerPoint.y;
                    y = lowerPoint.y + dy * amount;
                    // Uses Hermite basis weights (1+2t)(1−t)², t(1−t)², t²(3−2t) and t²(t−1) on
                    // x0, dy·m0, x1 and dy·m1. At t = 0.5 these are 0.5, 0.125, 0.5 and −0.125.
                    float ax = (lowerPoint.x * (2 * amount + 1) + mMy[lowerIndex] * dy * amount) * (1 - amount) * (1 - amount);
                    float bx = higherPoint.x * (3 - 2 * amount);
                    x = (dy * mMy[higherIndex] * (amount - 1) + bx) * amount * amount + ax;
                } else {
                    float dx = higherPoint.x - lowerPoint.x;
                    x = lowerPoint.x + dx * amount;
                    // Example: lower (0,0), higher (2,1), both tangents 0.5, t = 0.5. Then x = 1,
                    // ay = 0.125, by = 2, and y = (−0.5 + 2)·0.25 + 0.125 = 0.5, the midpoint of
                    // the straight line.
                    float ay = (lowerPoint.y * (2 * amount + 1) + mMx[lowerIndex] * dx * amount) * (1 - amount) * (1 - amount);
                    float by = higherPoint.y * (3 - 2 * amount);
                    y = (dx * mMx[higherIndex] * (amount - 1) + by) * amount * amount + ay;
                }

                interpolatePoint = new PointF(x, y);
            }
            return interpolatePoint;
        }

    }

    /**
     * Resolves vertex indices to positions. Indices up to 1000 read the raw key-point array, and
     * ids from 1001 read points derived in update. It holds an explicit owner because, as a static
     * nested class, it needs the drawable's ratios and size and must create SplineInterpolator
     * instances through it.
     */
    static class KeyPointsConverter {

        // 插值点
        private static final int CUSTOM_EYE_POINT_START            = 1000; // 基于这个index开始是自定义的

        /**
         * The left-side derived ids run 1001–1019. convert sends any index above 1000 to mMap.
         */
        private static final int EYE_POINT_LEFT_OUTER_EYEBROW_PROJECTION       = CUSTOM_EYE_POINT_START + 1; // 左眉毛外投影点
        private static final int EYE_POINT_LEFT_2ND_NOSE_PROJECTION            = CUSTOM_EYE_POINT_START + 2; // 左第2点鼻子投影点

        private static final int EYE_POINT_LEFT_LOWER_INTERPOLATE_1            = CUSTOM_EYE_POINT_START + 3; // 左下眼线插值点1
        private static final int EYE_POINT_LEFT_LOWER_INTERPOLATE_2            = CUSTOM_EYE_POINT_START + 4; // 左下眼线插值点2
        private static final int EYE_POINT_LEFT_LOWER_INTERPOLATE_3            = CUSTOM_EYE_POINT_START + 5; // 左下眼线插值点3
        private static final int EYE_POINT_LEFT_LOWER_INTERPOLATE_4            = CUSTOM_EYE_POINT_START + 6; // 左下眼线插值点4

        private static final int EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1          = CUSTOM_EYE_POINT_START + 7; // 左眉毛插值点1
        private static final int EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2          = CUSTOM_EYE_POINT_START + 8; // 左眉毛插值点2
        private static final int EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3          = CUSTOM_EYE_POINT_START + 9; // 左眉毛插值点3
        private static final int EYE_POINT_LEFT_EYEBROW_INTERPOLATE_4          = CUSTOM_EYE_POINT_START + 10; // 左眉毛插值点4

        private static final int EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1        = CUSTOM_EYE_POINT_START + 11; // 左上眼线插值点1
        private static final int EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2        = CUSTOM_EYE_POINT_START + 12; // 左上眼线插值点2
        private static final int EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3        = CUSTOM_EYE_POINT_START + 13; // 左上眼线插值点3
        private static final int EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4        = CUSTOM_EYE_POINT_START + 14; // 左上眼线插值点4

        private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1        = CUSTOM_EYE_POINT_START + 15; // 左下眼形下边插值点1
        private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2        = CUSTOM_EYE_POINT_START + 16; // 左下眼形下边插值点2
        private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3        = CUSTOM_EYE_POINT_START + 17; // 左下眼形下边插值点3
        private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4        = CUSTOM_EYE_POINT_START + 18; // 左下眼形下边插值点4
        /**
         * id 1019 holds the midpoint of the lower spline span from input 0 to input 2.
         */
        private static final int EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70     = CUSTOM_EYE_POINT_START + 19; // 左下眼形下边插值点70

        // =====================================右边部分（起始索引：1100）=========================================
        private static final int EYE_POINT_RIGHT_OUTER_EYEBROW_PROJECTION       = CUSTOM_EYE_POINT_START + 101; // 右眉毛外投影点
        /**
         * The right-side ids run 1101–1119, each 100 above its left counterpart, so both sides can
         * share mMap without collisions.
         */
        private static final int EYE_POINT_RIGHT_2ND_NOSE_PROJECTION            = CUSTOM_EYE_POINT_START + 102; // 右第2点鼻子投影点

        private static final int EYE_POINT_RIGHT_LOWER_INTERPOLATE_1            = CUSTOM_EYE_POINT_START + 103; // 右下眼线插值点1
        private static final int EYE_POINT_RIGHT_LOWER_INTERPOLATE_2            = CUSTOM_EYE_POINT_START + 104; // 右下眼线插值点2
        private static final int EYE_POINT_RIGHT_LOWER_INTERPOLATE_3            = CUSTOM_EYE_POINT_START + 105; // 右下眼线插值点3
        private static final int EYE_POINT_RIGHT_LOWER_INTERPOLATE_4            = CUSTOM_EYE_POINT_START + 106; // 右下眼线插值点4

        private static final int EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1          = CUSTOM_EYE_POINT_START + 107; // 右眉毛插值点1
        private static final int EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2          = CUSTOM_EYE_POINT_START + 108; // 右眉毛插值点2
        private static final int EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3          = CUSTOM_EYE_POINT_START + 109; // 右眉毛插值点3
        private static final int EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_4          = CUSTOM_EYE_POINT_START + 110; // 右眉毛插值点4

        private static final int EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1        = CUSTOM_EYE_POINT_START + 111; // 右上眼线插值点1
        private static final int EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2        = CUSTOM_EYE_POINT_START + 112; // 右上眼线插值点2
        private static final int EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3        = CUSTOM_EYE_POINT_START + 113; // 右上眼线插值点3
        private static final int EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4        = CUSTOM_EYE_POINT_START + 114; // 右上眼线插值点4

        private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1        = CUSTOM_EYE_POINT_START + 115; // 右下眼形下边插值点1
        private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2        = CUSTOM_EYE_POINT_START + 116; // 右下眼形下边插值点2
        private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3        = CUSTOM_EYE_POINT_START + 117; // 右下眼形下边插值点3
        private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4        = CUSTOM_EYE_POINT_START + 118; // 右下眼形下边插值点4
        private static final int EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67     = CUSTOM_EYE_POINT_START + 119; // 右下眼形下边插值点67

        // ======================================右边end==============================

        private PointF[]               mKeyPoints;
        /**
         * This value is copied from the drawable by setType and picks which side's points update
         * computes.
         */
        private TYPE                   mType;
        /**
         * Both interpolators are created on the first update and then refreshed in place, via
         * updateInterpolator.
         */
        private SplineInterpolator     mLowerSplineInterpolator;
        private SplineInterpolator     mUpperSplineInterpolator;
        final PGEyeMakeupDrawable2d owner;
        /**
         * Maps derived ids to points. Entries are overwritten on every update, and for UNKNOWN
         * they keep older values.
         */
        private Map<Integer, PointF>   mMap;

        public KeyPointsConverter(PGEyeMakeupDrawable2d pgCustomizableDrawable2d) {
            owner = pgCustomizableDrawable2d;
            mMap = new HashMap<>();
        }

        /**
         * Must be called before update, whose switch reads this type.
         */
        public void setType(TYPE type) {
            mType = type;
        }

        /**
         * Keeps a reference to the key-point array for convert. Derived points are computed in
         * dependency order: splines first, then the outer projection, the nose projection built
         * from it, and finally the segment and spline points.
         */
        public void update(PointF[] keyPoints) {
            mKeyPoints = keyPoints;
            switch (mType) {

                case RIGHT:
                case STATIC_LEFT:
                    // For the left side, landmark indices up to 72 are read, so the array must
                    // have at least 73 entries. The upper chain runs through 69, 32 and 72 and the
                    // lower chain through 70, 34 and 71. Both share end points 33 and 31.
                    updateInterpolator(new PointF[]{mKeyPoints[33], mKeyPoints[69], mKeyPoints[32], mKeyPoints[72], mKeyPoints[31]},
                            new PointF[]{mKeyPoints[33], mKeyPoints[70], mKeyPoints[34], mKeyPoints[71], mKeyPoints[31]});

                    // Drops point 15 perpendicularly onto the line through 33 and 31.
                    PointF leftOuterEyebrowProjection = computeOrthogonalProjection(mKeyPoints[33], mKeyPoints[31], mKeyPoints[15]);
                    mMap.put(EYE_POINT_LEFT_OUTER_EYEBROW_PROJECTION, leftOuterEyebrowProjection);
                    // Drops point 42 onto the line through 15 and the previous projection, so that
                    // line is perpendicular to 33–31.
                    PointF leftNose2ndProjection = computeOrthogonalProjection(mKeyPoints[15], leftOuterEyebrowProjection, mKeyPoints[42]);
                    mMap.put(EYE_POINT_LEFT_2ND_NOSE_PROJECTION, leftNose2ndProjection);

                    // Numerators 1–4 over 5 give the four points at 20%, 40%, 60% and 80% of the
                    // segment from 42 to the nose projection.
                    PointF point1 = computeInterpolation(mKeyPoints[42], leftNose2ndProjection, 1, 5);
                    mMap.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_1, point1);
                    PointF point2 = computeInterpolation(mKeyPoints[42], leftNose2ndProjection, 2, 5);
                    mMap.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_2, point2);
                    PointF point3 = computeInterpolation(mKeyPoints[42], leftNose2ndProjection, 3, 5);
                    mMap.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_3, point3);
                    PointF point4 = computeInterpolation(mKeyPoints[42], leftNose2ndProjection, 4, 5);
                    mMap.put(EYE_POINT_LEFT_LOWER_INTERPOLATE_4, point4);


                    // The same fifths along the segment from 18 to 15 give ids 1007–1010.
                    PointF eyebrowInterpolate1 = computeInterpolation(mKeyPoints[18], mKeyPoints[15], 1, 5);
                    mMap.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_1, eyebrowInterpolate1);
                    PointF eyebrowInterpolate2 = computeInterpolation(mKeyPoints[18], mKeyPoints[15], 2, 5);
                    mMap.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_2, eyebrowInterpolate2);
                    PointF eyebrowInterpolate3 = computeInterpolation(mKeyPoints[18], mKeyPoints[15], 3, 5);
                    mMap.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_3, eyebrowInterpolate3);
                    PointF eyebrowInterpolate4 = computeInterpolation(mKeyPoints[18], mKeyPoints[15], 4, 5);
                    mMap.put(EYE_POINT_LEFT_EYEBROW_INTERPOLATE_4, eyebrowInterpolate4);

                    // Midpoints (t = 0.5) of each of the four upper spline segments give ids
                    // 1011–1014.
                    PointF leftUpperInterpolate1 = mUpperSplineInterpolator.interpolate(0, .5f);
                    mMap.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_1, leftUpperInterpolate1);
                    PointF leftUpperInterpolate2 = mUpperSplineInterpolator.interpolate(1, .5f);
                    mMap.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_2, leftUpperInterpolate2);
                    PointF leftUpperInterpolate3 = mUpperSplineInterpolator.interpolate(2, .5f);
                    mMap.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_3, leftUpperInterpolate3);
                    PointF leftUpperInterpolate4 = mUpperSplineInterpolator.interpolate(3, .5f);
                    mMap.put(EYE_POINT_LEFT_UPPER_EYE_INTERPOLATE_4, leftUpperInterpolate4);

                    // These three points lie at a quarter, half and three quarters of the lower
                    // span from input 0 (point 33) to input 2 (point 34), skipping input 70. The
                    // half point goes to 1019, so the ids are not in t order.
                    PointF leftLowerInterpolate1 = mLowerSplineInterpolator.interpolate(0, 2, .25f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_1, leftLowerInterpolate1);
                    PointF leftLowerInterpolate2 = mLowerSplineInterpolator.interpolate(0, 2, .5f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_PRECISE_70, leftLowerInterpolate2);
                    PointF leftLowerInterpolate3 = mLowerSplineInterpolator.interpolate(0, 2, 0.75f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_2, leftLowerInterpolate3);
                    // The two remaining lower segments, 34–71 and 71–31, contribute their
                    // midpoints as 1017 and 1018.
                    PointF leftLowerInterpolate4 = mLowerSplineInterpolator.interpolate(2, .5f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_3, leftLowerInterpolate4);
                    PointF leftLowerInterpolate5 = mLowerSplineInterpolator.interpolate(3, .5f);
                    mMap.put(EYE_POINT_LEFT_LOWER_EYE_INTERPOLATE_4, leftLowerInterpolate5);
                    break;

                case LEFT:
                case STATIC_RIGHT:
                    // This mirrors the left branch with right-side landmarks. The highest index
                    // read is 68, and the chains share end points 29 and 27.
                    updateInterpolator(new PointF[]{mKeyPoints[29], mKeyPoints[68], mKeyPoints[28], mKeyPoints[65], mKeyPoints[27]},
                            new PointF[]{mKeyPoints[29], mKeyPoints[67], mKeyPoints[30], mKeyPoints[66], mKeyPoints[27]});

                    // Drops point 21 perpendicularly onto the line through 29 and 27.
                    PointF rightOuterEyebrowProjection = computeOrthogonalProjection(mKeyPoints[29], mKeyPoints[27], mKeyPoints[21]);
                    mMap.put(EYE_POINT_RIGHT_OUTER_EYEBROW_PROJECTION, rightOuterEyebrowProjection);
                    PointF rightNose2ndProjection = computeOrthogonalProjection(mKeyPoints[21], rightOuterEyebrowProjection, mKeyPoints[36]);
                    mMap.put(EYE_POINT_RIGHT_2ND_NOSE_PROJECTION, rightNose2ndProjection);

                    // Fifths along the segment from 36 to the right nose projection give ids
                    // 1103–1106.
                    PointF pointR1 = computeInterpolation(mKeyPoints[36], rightNose2ndProjection, 1, 5);
                    mMap.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_1, pointR1);
                    PointF pointR2 = computeInterpolation(mKeyPoints[36], rightNose2ndProjection, 2, 5);
                    mMap.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_2, pointR2);
                    PointF pointR3 = computeInterpolation(mKeyPoints[36], rightNose2ndProjection, 3, 5);
                    mMap.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_3, pointR3);
                    PointF pointR4 = computeInterpolation(mKeyPoints[36], rightNose2ndProjection, 4, 5);
                    mMap.put(EYE_POINT_RIGHT_LOWER_INTERPOLATE_4, pointR4);


                    PointF eyebrowInterpolateR1 = computeInterpolation(mKeyPoints[24], mKeyPoints[21], 1, 5);
                    mMap.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_1, eyebrowInterpolateR1);
                    PointF eyebrowInterpolateR2 = computeInterpolation(mKeyPoints[24], mKeyPoints[21], 2, 5);
                    mMap.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_2, eyebrowInterpolateR2);
                    PointF eyebrowInterpolateR3 = computeInterpolation(mKeyPoints[24], mKeyPoints[21], 3, 5);
                    mMap.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_3, eyebrowInterpolateR3);
                    PointF eyebrowInterpolateR4 = computeInterpolation(mKeyPoints[24], mKeyPoints[21], 4, 5);
                    mMap.put(EYE_POINT_RIGHT_EYEBROW_INTERPOLATE_4, eyebrowInterpolateR4);

                    PointF rightUpperInterpolate1 = mUpperSplineInterpolator.interpolate(0, .5f);
                    mMap.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_1, rightUpperInterpolate1);
                    PointF rightUpperInterpolate2 = mUpperSplineInterpolator.interpolate(1, .5f);
                    mMap.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_2, rightUpperInterpolate2);
                    PointF rightUpperInterpolate3 = mUpperSplineInterpolator.interpolate(2, .5f);
                    mMap.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_3, rightUpperInterpolate3);
                    PointF rightUpperInterpolate4 = mUpperSplineInterpolator.interpolate(3, .5f);
                    mMap.put(EYE_POINT_RIGHT_UPPER_EYE_INTERPOLATE_4, rightUpperInterpolate4);

                    PointF rightLowerInterpolate1 = mLowerSplineInterpolator.interpolate(0, 2, .25f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_1, rightLowerInterpolate1);
                    PointF rightLowerInterpolate2 = mLowerSplineInterpolator.interpolate(0, 2, .5f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_PRECIS_67, rightLowerInterpolate2);
                    PointF rightLowerInterpolate3 = mLowerSplineInterpolator.interpolate(0, 2, .75f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_2, rightLowerInterpolate3);
                    PointF rightLowerInterpolate4 = mLowerSplineInterpolator.interpolate(2, .5f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_3, rightLowerInterpolate4);
                    PointF rightLowerInterpolate5 = mLowerSplineInterpolator.interpolate(3, .5f);
                    mMap.put(EYE_POINT_RIGHT_LOWER_EYE_INTERPOLATE_4, rightLowerInterpolate5);
                    break;
                // Only the key-point reference is stored; no derived points are computed.
                case UNKNOWN:
                    break;
            }
        }

        /**
         * Reuses existing interpolators so that repeated updates refresh their arrays rather than
         * allocating new objects.
         */
        private void updateInterpolator(PointF[] upperPoints, PointF[] lowerPoints) {
            if (mUpperSplineInterpolator == null) {
                mUpperSplineInterpolator = owner.new SplineInterpolator(upperPoints);
            } else {
                mUpperSplineInterpolator.update(upperPoints);
            }

            if (mLowerSplineInterpolator == null) {
                mLowerSplineInterpolator = owner.new SplineInterpolator(lowerPoints);
            } else {
                mLowerSplineInterpolator.update(lowerPoints);
            }
        }

        /**
         * Looks up the point for an index. When the ratios match exactly, the stored PointF object
         * itself is returned, so callers must not modify it. Otherwise a new, shifted point is
         * returned.
         */
        public PointF convert(int index) {
            PointF pointF;
            if (index > KeyPointsConverter.CUSTOM_EYE_POINT_START) {
                pointF = mMap.get(index);
            } else {
                pointF = mKeyPoints[index];
            }

            // This is an exact float comparison. Ratios from identical sizes are equal, so no
            // shift is applied.
            if (owner.mImageRatio != owner.mDisplayRatio) {
                if (owner.mImageRatio < owner.mDisplayRatio) {
                    // Squeezes x toward the centre. With image ratio 0.5, display ratio 1 and
                    // mWidth 720, x' = 0.5x + 180, so 0 → 180 and 720 → 540.
                    pointF = new PointF(pointF.x * owner.mImageRatio / owner.mDisplayRatio + (0.5f - owner.mImageRatio * 0.5f / owner.mDisplayRatio) * owner.mWidth, pointF.y);
                } else {
                    // Squeezes y toward the centre instead. With image ratio 2 and display ratio
                    // 1, y' = 0.5y + 0.25·mHeight.
                    pointF = new PointF(pointF.x, pointF.y * owner.mDisplayRatio / owner.mImageRatio + (0.5f - owner.mDisplayRatio * 0.5f / owner.mImageRatio) * owner.mHeight);
                }
            }
            return pointF;
        }

        /**
         * 计算一个点在一条直线上的垂足点
         *
         * @param point1 直线经过的第一个点
         * @param point2 直线经过的第二个点
         * @param point3 直线外一点
         */
        private PointF computeOrthogonalProjection(PointF point1, PointF point2, PointF point3) {
            // Handles horizontal and vertical lines separately; otherwise it intersects the line
            // with the perpendicular through point3.
            PointF computedPoint = null;

            float a = .0f; // 直线斜率
            // Coincident point1 and point2 also give a zero dx, so they are treated as a vertical
            // line through point1.
            if ((point2.x - point1.x) != 0) {
                a = (point2.y - point1.y) / (point2.x - point1.x);
            } else {
                a = Float.POSITIVE_INFINITY;
            }

            // This also holds for a slope of -0.0, which compares equal to 0.
            if (a == 0) {
                // 平行于X轴的直线
                computedPoint = new PointF(point3.x, point1.y);

            } else if (a == Float.POSITIVE_INFINITY) {
                // 平行于Y轴的直线
                computedPoint = new PointF(point1.x, point3.y);

            } else {

                // 垂直于point1与point2的直线的斜率
                float c = -1 / a;

                // 相交点
                float x = (point1.x * a - point3.x * c - point1.y + point3.y) / (a - c);
                // Example: a line through (0,0) and (1,1) with point3 (2,0) gives a = 1, c = -1, x
                // = (0 + 2 − 0 + 0)/2 = 1 and y = 1, so the foot is (1,1).
                float y = point1.y + a * (x - point1.x);
                computedPoint = new PointF(x, y);
            }
            return computedPoint;
        }


        /**
         * 等比例线性插值
         *
         * @param start        起点
         * @param end          终点
         * @param numerator    分子
         * @param denominator  分母
         */
        private PointF computeInterpolation(PointF start, PointF end, float numerator, float denominator) {
            // Example: start (0,0), end (10,5), numerator 1 and denominator 5 give (2,1).
            // Numerators 0 and denominator return the start and the end.
            float resultX = start.x + (end.x - start.x) * (numerator / denominator);
            float resultY = start.y + (end.y - start.y) * (numerator / denominator);
            return new PointF(resultX, resultY);
        }
    }
}
