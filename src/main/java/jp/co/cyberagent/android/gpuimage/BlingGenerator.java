/*
 * Draws a star bitmap as point sprites over whatever the framebuffer already holds, one sprite per
 * corner point given through setCornerArray and setCornerCount; the input texture passed to onDraw
 * is not sampled. Blending is enabled while drawing, and the sprite colour, alpha included, is
 * multiplied by a transparency factor. The star bitmap is uploaded to a GL texture on the draw
 * thread through runOnDraw and bound to texture unit 3 before each point. Sprite size starts from
 * a base width scaled by the larger output dimension, and each point scales it again by its corner
 * value. Nothing is drawn until onInitialized has run and a non-zero corner count is set.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BlingGenerator extends GPUImageFilter {
    // uniforms
    private int m_starTextureUniform;
    private float m_fTransparent;
    private Bitmap m_BitmapStar;

    // texture ids
    private int m_iStarTex = OpenGlUtils.NO_TEXTURE;

    /**
     * Positions arrive in 0..1 and are mapped to clip space by *2-1, so (0.5, 0.5) lands at the
     * centre (0, 0); the point size in pixels comes from the textureWidth uniform.
     */
    private static String VERTEX_SHADER =
            "\n" +
                    "uniform mediump float textureWidth;\n"+
                    "attribute vec4 position;\n" +
                    " \n" +
                    " void main(void)\n" +
                    "{\n" +
                    "    gl_Position = vec4(((position.xy * 2.0) - 1.0), 0.0, 1.0);\n" +
                    "    gl_PointSize = textureWidth;\n" +
                    "}";




    /**
     * gl_PointCoord is the sprite-local coordinate, so the whole star texture spans each point,
     * and all four channels are scaled by transparent.
     */
    private static String FRAGMENT_SHADER =
            "\n" +
                    " precision mediump float;\n" +
                    " \n" +
                    // texture
                    " uniform sampler2D starTexture;\n" +
                    " uniform highp float transparent;\n"+
                    " \n" +
                    " void main(void)\n" +
                    "{\n" +
                    "    vec4 mask = texture2D(starTexture, vec2(gl_PointCoord.s, gl_PointCoord.t));\n" +
                    "    gl_FragColor = vec4(mask.r, mask.g, mask.b, mask.a) *transparent;\n" +
                    "}";


    private int mTransparentAttrId;
    private int mTextureWidthAttrId;
    /**
     * Holds the base width after the output-size tier is applied, not the per-point size.
     */
    float mTextureWidth = 130f;
    // The width as last given, before the scaling by output size.
    private float mBaseTextureWidth = 130f;


    public BlingGenerator() {

        super(VERTEX_SHADER,FRAGMENT_SHADER);

        this.setTextureWidth(130f);

        this.setTransparent(0.8f);
    }

    public BlingGenerator(float textureWidth) {

        super(VERTEX_SHADER,FRAGMENT_SHADER);

        this.setTextureWidth(textureWidth);

        this.setTransparent(0.8f);
    }


    @Override
    public void onInit() {
        super.onInit();

        // Each glGetError result is discarded; the calls only clear pending GL error flags.
        GLES20.glGetError();

        mTextureWidthAttrId = GLES20.glGetUniformLocation(mGLProgId, "textureWidth");
        GLES20.glGetError();

        mTransparentAttrId = GLES20.glGetUniformLocation(mGLProgId, "transparent");
        GLES20.glGetError();

        m_starTextureUniform = GLES20.glGetUniformLocation(mGLProgId, "starTexture");
        GLES20.glGetError();

        // A bitmap given before init is queued again; the queued task loads only while no texture
        // exists, so a repeat does not upload twice.
        if(m_BitmapStar!=null && !m_BitmapStar.isRecycled()) {
            setBitmap(m_BitmapStar);
        }
    }

    //当图像size大于2000,设置bling width角度的1.5倍
    //当图像size大于1000小于2000,设置bling width角度的1.3倍
    //当图像size大于0小于1000,设置bling width角度的0.6倍
    //width权重
    public void setTextureWidth(final float textureWidth) {
        mBaseTextureWidth = textureWidth;

        // Takes the larger output side, e.g. 1080x1920 gives 1920, so base 130 becomes 130*1.3 =
        // 169.
        int dimension = mOutputWidth;

        if (mOutputWidth < mOutputHeight) {
            dimension = mOutputHeight;
        }

        // Tiers: above 2000 gives x1.5, 1000 through 2000 gives x1.3 (2000 itself is x1.3), 1 to
        // 999 gives x0.6, and zero or below leaves the width unscaled.
        if (dimension > 2000) {
            mTextureWidth = textureWidth * 1.5f;
        } else if (dimension >= 1000) {
            mTextureWidth = textureWidth * 1.3f;
        }else if(dimension >0){
            mTextureWidth = textureWidth*0.6f;
        }else{
            mTextureWidth = textureWidth;
        }

        // The task reads mTextureWidth when it runs on the draw thread, so the latest value is
        // used; onDraw then overwrites this uniform for each point.
        runOnDraw(new Runnable() {
            public void run() {
                if (mTextureWidthAttrId != -1) {
                    setFloat(mTextureWidthAttrId, mTextureWidth);
                }
            }
        });

    }

    //设置镭射强度权重
    public void setTransparent(final float transparent) {
        // An unchanged value queues nothing; since the field starts at 0, an initial
        // setTransparent(0) queues no upload.
        if (m_fTransparent!=transparent) {
            m_fTransparent = transparent;

            runOnDraw(new Runnable() {
                public void run() {

                    if (mTransparentAttrId != -1) {
                        setFloat(mTransparentAttrId, transparent);
                    }
                }
            });
        }

    }


    /**
     * Stored by reference; it must hold at least mCornerCount entries, because onDraw indexes up
     * to mCornerCount-1.
     */
    private GPUBlingFilterGroup.CornerPoint[] mCornerArray = null;
    private int mCornerCount;
    private boolean mIsInitialized;


    @Override
    public void onInitialized() {
        super.onInitialized();

        mIsInitialized = true;
    }


    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {

        GLES20.glUseProgram(mGLProgId);
        // Pending tasks run before the early return, so texture uploads and uniform changes still
        // apply on frames where no point is drawn.
        runPendingOnDrawTasks();

        if (!mIsInitialized || mCornerCount == 0) {
            return;
        }

        float[] vers = new float[2];

            GLES20.glEnable(GLES20.GL_BLEND);

            for (int i = 0; i < mCornerCount; i++) {
                //画面上的位置：
                vers[0] = mCornerArray[i].x;
                vers[1] = mCornerArray[i].y;

                // A new 8-byte direct, native-order buffer is made per point, because client-side
                // attribute arrays must be direct buffers.
                FloatBuffer attributePointBuffer = ByteBuffer.allocateDirect(vers.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                attributePointBuffer.put(vers);
                attributePointBuffer.position(0);
                GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, attributePointBuffer);
                GLES20.glEnableVertexAttribArray(mGLAttribPosition);

                // The star texture is bound for every point, including ones the next test skips.
                onDrawArraysPre();

                //当角度小于0.2时，取消bling显示
                if(mCornerArray[i].value<0.2){

                }else{
                    float scale = 0.5f+1.5f*mCornerArray[i].value;
                    if(scale>2){
                        scale = 2;
                    }

                    float textWidth = mTextureWidth*scale;

                    GLES20.glUniform1f(mTextureWidthAttrId, textWidth);

                    // Draws the single vertex just set as one point sprite.
                    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
                }

            }

        // Restores blend, attribute and texture-binding state so later filters start clean.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    @Override
    protected void onDrawArraysPre() {

        // Unit 3 matches the unit made active when setBitmap's task uploads the texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_iStarTex);
        GLES20.glUniform1i(m_starTextureUniform, 3);
    }

    public void setBitmap(final Bitmap bitmap) {
        // A recycled bitmap is ignored and the previous one kept; null clears the stored bitmap
        // but leaves any existing texture in place.
        if(bitmap!=null && bitmap.isRecycled()) {
            return;
        }

        m_BitmapStar = bitmap;

        if(m_BitmapStar==null){
            return;
        }

        runOnDraw(new Runnable() {
            public void run() {
                // Uploads only while no texture exists, so a later bitmap is not loaded until
                // onDestroy has reset the id.
                if (m_iStarTex==OpenGlUtils.NO_TEXTURE && bitmap!=null && !bitmap.isRecycled()) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    m_iStarTex = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
                }

            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resetting the id lets a later setBitmap or onInit load a texture again.
        if(m_iStarTex != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{
                    m_iStarTex
            }, 0);
            m_iStarTex = OpenGlUtils.NO_TEXTURE;
        }

    }


    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);


        // Reapplying the unscaled base width keeps repeated resizes from compounding the tier
        // factor.
        setTextureWidth(mBaseTextureWidth);
    }





    public void setCornerArray(GPUBlingFilterGroup.CornerPoint[] corners) {
        mCornerArray = corners;
    }

    public void setCornerCount(int n) {
        mCornerCount = n;
    }
}
