/*
 * Draws a fixed number of textures in sequence into one framebuffer, each with the coordinates of
 * its own Drawable2d. The first texture goes through the inherited program via super.onDraw. Each
 * later texture uses one of mItemCount - 1 extra pass-through programs that onInit compiles; their
 * attribute and uniform locations are kept in parallel arrays indexed by texture index minus one.
 * Texture ids come either directly from setTextureId, or from setBitmaps, whose bitmaps
 * onInitialized uploads. The first int argument to onDraw is treated as a framebuffer, not a
 * texture.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;

/**
 * GPU image texture effect filter
 */

public class GPUImageTexturesDrawingFilter extends GPUImageFilter {
    /**
     * Texture ids by item index; setTextureId replaces it with a copy, and setBitmaps replaces it
     * with a zero-filled array sized to the bitmaps.
     */
    private int[] mTextures;
    private int mItemCount;
    private Drawable2d[] mDrawable2d;
    private Bitmap[] mBitmaps;
    /**
     * The four protected arrays run in parallel: entry i holds handles for item i + 1, and all
     * four stay null when len is 1 or less.
     */
    protected int[] mGLProgIds;
    protected int[] mGLAttribPositions;
    protected int[] mGLUniformTextures;
    protected int[] mGLAttribTextureCoordinates;

    public GPUImageTexturesDrawingFilter(int len) {
        mItemCount = len;
        if (len > 1) {
            // For len 3, two extra programs are made, and slots 0 and 1 serve items 1 and 2.
            mGLProgIds = new int[mItemCount - 1];
            mGLAttribPositions = new int[mItemCount - 1];
            mGLUniformTextures = new int[mItemCount - 1];
            mGLAttribTextureCoordinates = new int[mItemCount - 1];
        }
    }

    public void setTextureId(int[] textures) {
        // Copies the array, so later changes to the caller's array do not affect the drawn
        // textures.
        mTextures = Arrays.copyOf(textures, textures.length);
    }

    public void setBitmaps(Bitmap[] bitmaps) {
        mBitmaps = bitmaps;
        // Discards any ids from setTextureId; onInitialized fills the new array from the bitmaps.
        mTextures = new int[bitmaps.length];
    }

    public void setDrawable2d(Drawable2d[] drawables) {
        mDrawable2d = drawables;
    }

    @Override
    public void setDrawMode(int drawMode) {
        // Used by glDrawArrays for every extra item drawn in onDraw.
        mGLDrawMode = drawMode;
    }

    @Override
    public void onInit() {
        // one extra program for every texture after the first
        for (int index = 0; index < mItemCount - 1; index++) {
            // Each extra program only samples its texture, without any alpha scaling.
            mGLProgIds[index] = OpenGlUtils.loadProgram("" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}", "" +
                    "varying highp vec2 textureCoordinate;\n" +
                    " \n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "}");
            mGLAttribPositions[index] = GLES20.glGetAttribLocation(mGLProgIds[index], "position");
            mGLUniformTextures[index] = GLES20.glGetUniformLocation(mGLProgIds[index], "inputImageTexture");
            mGLAttribTextureCoordinates[index] = GLES20.glGetAttribLocation(mGLProgIds[index], "inputTextureCoordinate");
        }
        // The inherited program is built only after the extra programs.
        super.onInit();
    }

    @Override
    public void onInitialized() {
        if (mBitmaps != null && mBitmaps.length > 0) {
            for (int index = 0; index < mItemCount; index++) {
                // Expects at least mItemCount bitmaps; a recycled one is skipped, and its slot
                // keeps the value setBitmaps gave it.
                if (!mBitmaps[index].isRecycled()) {
                    mTextures[index] = OpenGlUtils.loadTexture(mBitmaps[index], OpenGlUtils.NO_TEXTURE, true);
                }
            }
        }

        for (int id : mTextures) {
            Log.w("ZED", "[onInitialized] bitmap texture ID: " + id);
        }
    }

    @Override
    public void onDestroy() {
        for (int index = 0; index < mItemCount - 1; index++) {
            // The extra programs are deleted before the base cleanup runs.
            GLES20.glDeleteProgram(mGLProgIds[index]);
        }

        super.onDestroy();
    }

    @Override
    public void onDraw(int frameBuffer, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Binds the first argument as the framebuffer that all items draw into.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);

        // Nothing is drawn without drawables, and the array needs at least mItemCount entries.
        if (mDrawable2d != null) {
            for (int index = 0; index < mItemCount; index++) {
                if (index == 0) {
                    // first texture uses the base program
                    super.onDraw(mTextures[index], mDrawable2d[index].getVertexArray(), mDrawable2d[index].getTexCoordArray());
                } else {
                    // draw additional textures
                    GLES20.glUseProgram(mGLProgIds[index - 1]);
                    ((Buffer) mDrawable2d[index].getVertexArray()).position(0);
                    // Two floats per vertex, tightly packed; the buffer position is reset to 0
                    // just before this so the attribute reads from the start.
                    GLES20.glVertexAttribPointer(mGLAttribPositions[index - 1], 2, GLES20.GL_FLOAT, false, 0,
                            mDrawable2d[index].getVertexArray());
                    GLES20.glEnableVertexAttribArray(mGLAttribPositions[index - 1]);

                    ((Buffer) mDrawable2d[index].getTexCoordArray()).position(0);
                    GLES20.glVertexAttribPointer(mGLAttribTextureCoordinates[index - 1], 2, GLES20.GL_FLOAT, false, 0,
                            mDrawable2d[index].getTexCoordArray());
                    GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinates[index - 1]);

                    // When an item has NO_TEXTURE, the sampler reads whatever texture is already
                    // bound to unit 0.
                    if (mTextures[index] != OpenGlUtils.NO_TEXTURE) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
                        GLES20.glUniform1i(mGLUniformTextures[index - 1], 0);
                    }
                    // Gives the inherited pre-draw hook a chance to run before each extra item is
                    // drawn.
                    onDrawArraysPre();
                    // The vertex count is the number of texture-coordinate floats divided by 2, so
                    // 8 floats draw 4 vertices.
                    GLES20.glDrawArrays(mGLDrawMode, 0, mDrawable2d[index].getTexCoordArray().capacity() / 2);
                    GLES20.glDisableVertexAttribArray(mGLAttribPositions[index - 1]);
                    GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinates[index - 1]);
                    // Unbinds the texture after each extra item so the next item does not inherit
                    // it.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                }
            }
        }
    }

    public void onDraw(int frameBuffer) {
        // Unlike the three-argument variant, an empty drawable array also returns early here.
        if (mDrawable2d == null || mDrawable2d.length <= 0) {
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        // Follows the same per-item sequence as the three-argument onDraw.
        for (int index = 0; index < mItemCount; index++) {
            if (index == 0) {
                // first texture uses the base program
                Log.w("ZED", "[onDraw] i = " + 0);
                super.onDraw(mTextures[index], mDrawable2d[index].getVertexArray(), mDrawable2d[index].getTexCoordArray());
            } else {
                // draw additional textures
                Log.w("ZED", "[onDraw] i = " + index);
                GLES20.glUseProgram(mGLProgIds[index - 1]);
                ((Buffer) mDrawable2d[index].getVertexArray()).position(0);
                GLES20.glVertexAttribPointer(mGLAttribPositions[index - 1], 2, GLES20.GL_FLOAT, false, 0,
                        mDrawable2d[index].getVertexArray());
                GLES20.glEnableVertexAttribArray(mGLAttribPositions[index - 1]);

                ((Buffer) mDrawable2d[index].getTexCoordArray()).position(0);
                GLES20.glVertexAttribPointer(mGLAttribTextureCoordinates[index - 1], 2, GLES20.GL_FLOAT, false, 0,
                        mDrawable2d[index].getTexCoordArray());
                GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinates[index - 1]);

                if (mTextures[index] != OpenGlUtils.NO_TEXTURE) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
                    GLES20.glUniform1i(mGLUniformTextures[index - 1], 0);
                }
                onDrawArraysPre();
                GLES20.glDrawArrays(mGLDrawMode, 0, mDrawable2d[index].getTexCoordArray().capacity() / 2);
                GLES20.glDisableVertexAttribArray(mGLAttribPositions[index - 1]);
                GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinates[index - 1]);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }
    }

}
