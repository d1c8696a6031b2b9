/*
 * Draws one stored texture using the vertex and texture coordinates of its own Drawable2d, and
 * scales every sampled channel by a uniform alpha ratio. The texture id and buffers passed to
 * onDraw are ignored. Both onDraw variants draw nothing until a drawable and a texture id other
 * than NO_TEXTURE are set. onInit looks up the alphaRatio uniform once the base program exists and
 * starts it at 1.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;
import jp.co.cyberagent.android.gpuimage.gles.PGCustomizableDrawable2d;

/**
 * Draws a single texture with its own drawable and an alpha ratio
 */

public class GPUImageTextureDrawingFilter extends GPUImageFilter {
    private int mTextureId;
    private Drawable2d mDrawable2d;
    private Bitmap mBitmap;
    private int mGLUniformAlphaRatioLocation;

    /**
     * Multiplies every channel, alpha included, by alphaRatio, so a ratio of 0.5 turns (1, 0.8,
     * 0.6, 1) into (0.5, 0.4, 0.3, 0.5).
     */
    public static final String ALPHA_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float alphaRatio;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     gl_FragColor = alphaRatio * color;\n" +
            "}";

    public GPUImageTextureDrawingFilter() {
        // Positions pass through unchanged, so drawable vertices are given directly in clip-space
        // coordinates.
        super("" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", ALPHA_FILTER_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Must run after super.onInit so that mGLProgId already names the built program.
        mGLUniformAlphaRatioLocation = GLES20.glGetUniformLocation(mGLProgId, "alphaRatio");
        setAlpha(1.0f);
    }

    public void setAlpha(float alpha) {
        // Values outside 0 to 1 are dropped and the previous ratio stays; both 0.0 and 1.0 are
        // accepted.
        if (alpha > 1.0f || alpha < 0.0f) {
            return;
        }
        setFloat(mGLUniformAlphaRatioLocation, alpha);
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setTextureId(int id) {
        mTextureId = id;
    }

    public Drawable2d getDrawable() {
        return mDrawable2d;
    }

    public void setDrawable(Drawable2d drawable) {
        mDrawable2d = drawable;
        if (mDrawable2d instanceof PGCustomizableDrawable2d) {
            // A customizable drawable replaces the filter's draw mode, while other drawables leave
            // mGLDrawMode unchanged.
            mGLDrawMode = ((PGCustomizableDrawable2d) mDrawable2d).getGLDrawMode();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        // A recycled bitmap is ignored, while null is accepted and clears the stored bitmap.
        if (bitmap == null || !bitmap.isRecycled()) {
            mBitmap = bitmap;
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordArray) {
        if (mDrawable2d == null || mTextureId == OpenGlUtils.NO_TEXTURE) {
            return;
        }
        // Draws with the stored texture id and the drawable's arrays, not with the arguments.
        super.onDraw(mTextureId, mDrawable2d.getVertexArray(), mDrawable2d.getTexCoordArray());
    }

    public void onDraw(int frameBuffer) {
        if (mDrawable2d == null || mTextureId == OpenGlUtils.NO_TEXTURE) {
            return;
        }
        // Binds the given framebuffer before drawing, so output goes there and not to whatever was
        // bound before.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        super.onDraw(mTextureId, mDrawable2d.getVertexArray(), mDrawable2d.getTexCoordArray());
    }
}
