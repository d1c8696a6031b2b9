package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * GL helpers for the filters and the video renderer: textures from bitmaps, shader programs and
 * framebuffers that render into a texture. Every call needs the GL context current.
 */
public class OpenGlUtils {
    /** Texture id that stands for "no texture yet". */
    public static final int NO_TEXTURE = -1;

    private static final String TAG = "OpenGlUtils";

    /**
     * Uploads the bitmap into a new texture when textureId is NO_TEXTURE, otherwise over the
     * given one, which must already have the bitmap's size. Returns the texture's id.
     */
    public static int loadTexture(final Bitmap bitmap, final int textureId, final boolean recycle) {
        int id = textureId;
        if (id == NO_TEXTURE) {
            id = newTexture();
            // newTexture leaves the new texture bound, so texImage2D fills that texture and no
            // other.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            // A sub-image upload keeps the texture's size. The bitmap must fit within it.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        if (recycle) {
            // The bitmap cannot be used after this call. Pass recycle only when the caller no
            // longer needs it.
            bitmap.recycle();
        }
        return id;
    }

    /** Compiles and links the two shaders; returns the program's id, or 0 when either fails. */
    public static int loadProgram(final String vertexSource, final String fragmentSource) {
        final int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        final int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = 0;
        // When either shader fails, no program is created and 0 is returned. The shader that did
        // compile is still deleted below.
        if (vertex != 0 && fragment != 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertex);
            GLES20.glAttachShader(program, fragment);
            GLES20.glLinkProgram(program);
            final int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) {
                Log.w(TAG, "program not linked: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // The program keeps what it linked; the shader objects are no longer needed.
        GLES20.glDeleteShader(vertex);
        // Like the vertex delete above, a 0 id from a failed compile is silently ignored by GL.
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private static int compile(final int type, final String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != 0) {
            return shader;
        }
        Log.w(TAG, "shader not compiled: " + GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        return 0;
    }

    /**
     * Gives a framebuffer with a width x height RGBA texture attached. The given pair is kept when
     * both are live GL objects (the texture gets the new size), otherwise it is deleted and a new
     * pair made; ids 0 and NO_TEXTURE mean none. Returns {framebuffer, texture}; throws
     * RuntimeException, after deleting the pair, when the framebuffer is not complete.
     */
    public static int[] prepareFrameBuffer(final int width, final int height,
                                           final int frameBuffer, final int texture) {
        final int[] ids = {frameBuffer, texture};
        // Ids 0 and NO_TEXTURE are never live GL objects, so a first call always takes this branch
        // and makes a new pair.
        if (!GLES20.glIsFramebuffer(frameBuffer) || !GLES20.glIsTexture(texture)) {
            releaseFrameBuffer(frameBuffer, texture);
            // The new framebuffer's id goes into ids[0] in place of the old one.
            GLES20.glGenFramebuffers(1, ids, 0);
            ids[1] = newTexture();
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        // Null data only allocates storage at the new size; the contents stay undefined until
        // something draws into them.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, ids[1], 0);
        final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Leaves framebuffer 0 and no texture bound afterwards, whatever was bound before the
        // call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            // The failed pair is deleted before throwing, so the caller must not release these ids
            // again.
            releaseFrameBuffer(ids[0], ids[1]);
            throw new RuntimeException("framebuffer " + width + "x" + height
                    + " not complete: 0x" + Integer.toHexString(status));
        }
        return ids;
    }

    /** Deletes a framebuffer and its texture (ids 0 and NO_TEXTURE mean none). */
    public static void releaseFrameBuffer(final int frameBuffer, final int texture) {
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
        }
        // Both 0 and NO_TEXTURE count as no texture here.
        if (texture != NO_TEXTURE && texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    /** Makes a texture with linear filtering and edges clamped, and leaves it bound. */
    private static int newTexture() {
        final int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        // Linear filtering without mipmaps, and edges clamped. Under GLES 2.0 this keeps textures
        // of any size complete, not only powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return id[0];
    }
}
