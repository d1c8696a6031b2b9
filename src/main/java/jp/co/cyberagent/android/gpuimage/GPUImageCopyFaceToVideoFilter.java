/*
 * Draws a first input, shifted by hShift and vShift, over a second input. The fragment shader
 * alpha-blends the shifted sample onto the second input, and passes the second input through where
 * the shift leaves the unit square or the sample is near black. The vertex shader picked in the
 * constructor rescales each input's coordinates with the radius ratios; the full variant also uses
 * the navigation bar size relative to the output height. Setters store a value and push it to a
 * uniform found in onInit. The second input's texture is set by setBitmap, setBGData or
 * setBGTexture, and the first two upload through runOnDraw at the start of onDraw.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GPUImageCopyFaceToVideoFilter extends GPUImageTwoInputFilter {
    /**
     * Blending needs onoff above 1.0, the shifted coordinate within 0..1 on both axes, and an RGB
     * channel of the sample of at least 1/255. It gives c2*a + c1*(1 - a) with alpha 1, e.g. a
     * 0.5, c2 red 1.0 and c1 red 0.2 give 0.6.
     */
    public static final String NORMAL_BLEND_FRAGMENT_SHADER = "precision highp float;\n" + " varying highp vec2 textureCoordinate;\n" + " varying highp vec2 textureCoordinate2;\n" + " \n" + " uniform sampler2D inputImageTexture;\n" + " uniform sampler2D inputImageTexture2;\n" + "uniform highp float vShift;\n" + "uniform highp float hShift;\n" + "\n" + " uniform lowp float onoff;\n" + " \n" + " void main()\n" + " {\n" + "   float diffX = -hShift;\n" + "   float diffY = vShift;\n" + "   vec2 shift = vec2(diffX,diffY);\n" + "   lowp vec4 c2 = texture2D(inputImageTexture, textureCoordinate+shift);\n" + "\t lowp vec4 c1 = texture2D(inputImageTexture2, textureCoordinate2);\n" + "     \n" + "    if (onoff > 1.0 )\n" + "        if (textureCoordinate.x * 1.0 +diffX <= 1.0 && textureCoordinate.x * 1.0 +diffX >= 0.0 && textureCoordinate.y * 1.0 +diffY <=1.0 && textureCoordinate.y * 1.0 +diffY >= 0.0)\n" + "            if (c2[0]>=1.0/255.0  || c2[1]>=1.0/255.0 || c2[2]>=1.0/255.0)\n" + "            {\n" + "                highp vec4 color_f = vec4(0.0,0.0,0.0,0.0);\n" + "                color_f[0] = c2[0]*c2[3]+c1[0]-c2[3]*c1[0];\n" + "                color_f[1] = c2[1]*c2[3]+c1[1]-c2[3]*c1[1];\n" + "                color_f[2] = c2[2]*c2[3]+c1[2]-c2[3]*c1[2];\n" + "                color_f[3] = 1.0;\n" + "                gl_FragColor = color_f;\n" + "            } else\n" + "                gl_FragColor = c1;\n" + "        else\n" + "            gl_FragColor = c1;\n" + " }";
    /**
     * The second input's y is moved by navigationSize/filterHeight and stretched, so that with
     * height 1000 and navigation 100, y 0.1 maps to 0 and 1.0 stays 1.0. With s = 0.9, the visible
     * fraction, the first input's y becomes s + radiusRatio*(y - s), so radiusRatio 0.5 sends 1.0
     * to 0.95. Each ratio applies only above 0.
     */
    private static final String VERTEX_SHADER = "precision highp float;\nattribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\nuniform highp float radiusRatio;\nuniform highp float radiusRightRatio;\nuniform highp float navigationSize;\nuniform highp float filterWidth;\nuniform highp float filterHeight;\n \nvoid main()\n{\n    gl_Position = position ;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n    float realVerticalSize = filterHeight - navigationSize;\n    textureCoordinate2.y = textureCoordinate2.y -navigationSize/filterHeight;\n    textureCoordinate2.y = textureCoordinate2.y *filterHeight/realVerticalSize;\n    float twoTextureScale = realVerticalSize/filterHeight;\n    if(radiusRightRatio > 0.0)\n        textureCoordinate.x = textureCoordinate.x *radiusRightRatio ;\n    if(radiusRatio > 0.0)\n        textureCoordinate.y = textureCoordinate.y *radiusRatio -radiusRatio*twoTextureScale +twoTextureScale;\n}";
    /**
     * Here both ratios always apply, and y becomes y*radiusRatio + 1 - radiusRatio, which keeps
     * 1.0 fixed. The navigation and size uniforms are absent, so their onInit lookups return -1
     * and GL ignores uploads to them.
     */
    private static final String VERTEX_SHADER_4_3 = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nattribute vec4 inputTextureCoordinate2;\n \nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\nuniform highp float radiusRatio;\nuniform highp float radiusRightRatio;\nuniform highp float mTwoTextureScale;\nuniform highp float mTwoTextureOffset;\n \nvoid main()\n{\n    gl_Position = position ;\n    textureCoordinate = inputTextureCoordinate.xy;\n    textureCoordinate2 = inputTextureCoordinate2.xy;\n    textureCoordinate.x = textureCoordinate.x *radiusRightRatio  ;\n    textureCoordinate.y = textureCoordinate.y *radiusRatio +1.0 - radiusRatio;\n}";
    private Bitmap mBmp;
    private float mHeight;
    private int mHeightLocation;
    private float mHorizontalShift;
    private int mHorizontalShiftLocation;
    private float mNaviGationBarSize;
    private int mNaviGationBarSizeLocation;
    private int mOnOffLocation;
    private int mRadiusLocationRightRatio;
    private float mRadiusRatio;
    private int mRadiusRatioLocation;
    private float mRadiusRightRatio;
    private float mVerticalShift;
    private int mVerticalShiftLocation;
    private float mWidth;
    private int mWidthLocation;
    private int mBGTexture = OpenGlUtils.NO_TEXTURE;
    /**
     * The shader blends only above 1.0, so 1.1 is the value that switches blending on.
     */
    private float mOnOff = 0.0F;

    public GPUImageCopyFaceToVideoFilter(boolean isFullVertexShader) {
        super(isFullVertexShader ? VERTEX_SHADER : VERTEX_SHADER_4_3, NORMAL_BLEND_FRAGMENT_SHADER);
    }

    public void onInit() {
        super.onInit();
        this.mOnOffLocation = GLES20.glGetUniformLocation(getProgram(), "onoff");
        this.mRadiusRatioLocation = GLES20.glGetUniformLocation(getProgram(), "radiusRatio");
        this.mRadiusLocationRightRatio = GLES20.glGetUniformLocation(getProgram(), "radiusRightRatio");
        this.mHorizontalShiftLocation = GLES20.glGetUniformLocation(getProgram(), "hShift");
        this.mVerticalShiftLocation = GLES20.glGetUniformLocation(getProgram(), "vShift");
        this.mNaviGationBarSizeLocation = GLES20.glGetUniformLocation(getProgram(), "navigationSize");
        this.mWidthLocation = GLES20.glGetUniformLocation(getProgram(), "filterWidth");
        this.mHeightLocation = GLES20.glGetUniformLocation(getProgram(), "filterHeight");
        // A ratio of 1 leaves the first input's x unscaled.
        setRadiusRightRatio(1.0F);
    }

    public void onInitialized() {
        super.onInitialized();
        // Resends stored values to the new program; a navigation size of 0 makes realVerticalSize
        // equal filterHeight, which leaves the second input's coordinates unchanged.
        setOnOff(this.mOnOff);
        setNavigationBarSize();
        super.setTexture(this.mBGTexture);
        setOnOff(1.1F);
    }

    public void setBitmap(final Bitmap bitmap) {
        this.mBmp = bitmap;
        super.setBitmap(bitmap);
        setOnOff(1.1F);
        // Reduces to a non-null, unrecycled bitmap. The old texture is deleted and the id reset
        // now, so that the queued upload below passes its NO_TEXTURE check.
        if ((bitmap == null || !bitmap.isRecycled()) && bitmap != null) {
            this.mBmp = bitmap;
            GLES20.glDeleteTextures(1, new int[]{this.mFilterSourceTexture2}, 0);
            this.mFilterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
            runOnDraw(new Runnable() {
                public void run() {
                    // Skips the upload if another queued task set a texture first or the bitmap
                    // was recycled meanwhile.
                    if (GPUImageCopyFaceToVideoFilter.this.mFilterSourceTexture2 == OpenGlUtils.NO_TEXTURE && bitmap != null && !bitmap.isRecycled()) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                        GPUImageCopyFaceToVideoFilter.this.mFilterSourceTexture2 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, true);
                    }
                }
            });
        }
    }

    public void setOnOff(float onOffValue) {
        mOnOff = onOffValue;
        setFloat(mOnOffLocation, onOffValue);
    }

    /**
     * Queues an upload of a keyWidth by keyHeight buffer as the second input on unit 3, storing
     * the id loadTexture returns.
     */
    public void setBGData(final IntBuffer rgbBuffer, final int keyWidth, final int keyHeight) {
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                mFilterSourceTexture2 = OpenGlUtils.loadTexture(rgbBuffer, keyWidth, keyHeight, mFilterSourceTexture2);
            }
        });
    }

    /**
     * Takes effect at once, outside the draw queue, and does not delete the previous texture.
     */
    public void setBGTexture(int textureId) {
        mFilterSourceTexture2 = textureId;
    }

    public void setNavigationBarSize() {
        setFloat(mNaviGationBarSizeLocation, mNaviGationBarSize);
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mGLProgId);
        // Queued tasks run after glUseProgram because glUniform writes to the program in use.
        runPendingOnDrawTasks();

        if (isInitialized()) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFramebuffer);
            GLES20.glClearColor(0.153F, 0.153F, 0.153F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            cubeBuffer.position(0);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(mGLUniformTexture, 0);
            }

            onDrawArraysPre();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    public void setRadiusRatio(float radiusRatio) {
        mRadiusRatio = radiusRatio;
        setFloat(mRadiusRatioLocation, mRadiusRatio);
    }

    public void setRadiusRightRatio(float radiusRightRatio) {
        mRadiusRightRatio = radiusRightRatio;
        setFloat(mRadiusLocationRightRatio, mRadiusRightRatio);
    }

    /**
     * Negated in the shader, so with hShift 0.1 output x 0.5 reads the first input at 0.4, which
     * moves its content right.
     */
    public void setHshift(float hShift) {
        mHorizontalShift = hShift;
        setFloat(mHorizontalShiftLocation, mHorizontalShift);
    }

    public void setVshift(float vShift) {
        mVerticalShift = vShift;
        setFloat(mVerticalShiftLocation, mVerticalShift);
    }

    public void setWidth(float width) {
        mWidth = width;
        setFloat(mWidthLocation, mWidth);
    }

    public void setHeight(float height) {
        mHeight = height;
        setFloat(mHeightLocation, mHeight);
    }

    /**
     * Sizes go to filterWidth and filterHeight for the navigation correction; the parent receives
     * them as height then width.
     */
    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        setWidth((float) mOutputWidth);
        setHeight((float) mOutputHeight);
        super.onOutputSizeChanged(height, width);
    }
}
