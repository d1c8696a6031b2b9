package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Base of every GPU filter: draws a texture through one shader program. Subclasses look up their
 * uniforms in onInit, set them in onInitialized and through the set* helpers, which may be called
 * from any thread: the value reaches the program at the start of the next onDraw, on the GL thread.
 */
public class GPUImageFilter {
    /** Passes the quad's corners and texture coordinates (as textureCoordinate) through unchanged. */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    gl_Position = position;\n" +
            "}";
    /** Draws inputImageTexture as it is. */
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Filled from any thread by runOnDraw and drained on the GL thread in onDraw; every access
     * holds this queue's own lock.
     */
    private final Queue<Runnable> mPendingOnDraw = new ArrayDeque<>();
    /**
     * 0 after destroy, and also when loadProgram failed to compile or link.
     */
    private int mProgram;
    private int mPositionLocation;
    private int mTextureCoordinateLocation;
    private int mTextureLocation;
    /**
     * While false, onDraw binds the target framebuffer and then returns without drawing, so a
     * filter draws nothing before init and after destroy.
     */
    private boolean mInitialized;
    private int mOutputWidth;
    private int mOutputHeight;
    /** Framebuffer onDraw binds before drawing; -1 draws into whichever one is bound. */
    protected int mTargetFrameBuffer = -1;

    /** Draws its input unchanged. */
    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /** Builds the GL program; on the GL thread, before the first onDraw. */
    public final void init() {
        // The order matters: set* calls made in onInitialized need the uniform locations found in
        // onInit. They are queued and reach the program at the first onDraw.
        onInit();
        mInitialized = true;
        onInitialized();
    }

    /** Compiles the program and finds its inputs; overrides call this first. */
    public void onInit() {
        mProgram = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "position");
        mTextureCoordinateLocation = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        mTextureLocation = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
    }

    /** Runs once the program is built, to give the uniforms their first values. */
    public void onInitialized() {
    }

    /** Frees the GL program; on the GL thread. */
    public final void destroy() {
        // Cleared first, so an onDraw that still comes draws nothing with the deleted program.
        mInitialized = false;
        GLES20.glDeleteProgram(mProgram);
        mProgram = 0;
        onDestroy();
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(final int width, final int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /** Makes onDraw render into the given framebuffer (0 is the screen); -1 leaves the bound one. */
    public void setTargetFrameBuffer(final int frameBuffer) {
        mTargetFrameBuffer = frameBuffer;
    }

    /**
     * Draws the texture through the program over the quad: cubeBuffer holds its four corners and
     * textureBuffer their texture coordinates, two floats each, as a triangle strip.
     */
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // This bind happens before the initialized check. After the call, the target is bound even
        // if nothing was drawn.
        if (mTargetFrameBuffer >= 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFrameBuffer);
        }
        if (!mInitialized) {
            return;
        }
        // Uniforms apply to the program in use, so the queued sets run after it is bound.
        GLES20.glUseProgram(mProgram);
        // The loop drains until the queue is empty. The lock is reentrant, so a task that queues
        // more work on this thread has that work run in this same pass.
        synchronized (mPendingOnDraw) {
            while (!mPendingOnDraw.isEmpty()) {
                mPendingOnDraw.poll().run();
            }
        }
        // glVertexAttribPointer reads from the buffer's current position. A position left
        // elsewhere by a caller would shift the quad.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateLocation);
        // With NO_TEXTURE nothing is bound and the sampler uniform is not set, so the program
        // samples whatever texture the current unit holds.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mTextureLocation, 0);
        }
        onDrawArraysPre();
        // Four vertices, so each buffer needs at least 8 floats: four (x, y) pairs.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateLocation);
        // Unbinds the texture from the active unit so later GL calls do not change this texture by
        // accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Binds what else the program samples (more textures, attributes) just before it draws. */
    protected void onDrawArraysPre() {
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getProgram() {
        return mProgram;
    }

    protected void setInteger(final int location, final int value) {
        runOnDraw(() -> GLES20.glUniform1i(location, value));
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(() -> GLES20.glUniform1f(location, value));
    }

    protected void setFloatArray(final int location, final float[] values) {
        // values is not copied. Changes made to the array before the next onDraw are what the
        // program receives.
        runOnDraw(() -> GLES20.glUniform1fv(location, values.length, values, 0));
    }

    protected void setPoint(final int location, final PointF point) {
        // Copied now, so changing the PointF afterwards does not change the queued value.
        final float[] xy = {point.x, point.y};
        runOnDraw(() -> GLES20.glUniform2fv(location, 1, xy, 0));
    }

    /** Queues work for the GL thread; it runs, in order, at the start of the next onDraw. */
    protected void runOnDraw(final Runnable runnable) {
        synchronized (mPendingOnDraw) {
            mPendingOnDraw.add(runnable);
        }
    }
}
