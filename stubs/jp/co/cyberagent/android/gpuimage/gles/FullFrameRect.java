package jp.co.cyberagent.android.gpuimage.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Stand-in for the Grafika full-frame quad the gpuimage fork carried. It makes the texture the
 * video is decoded into; drawing is not rebuilt, so drawFrame draws nothing.
 */
public class FullFrameRect {

    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program, boolean flipped) {
        this.program = program;
    }

    /** Makes a texture of the program's kind and returns its id. */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int target = program.getProgramType() == Texture2dProgram.ProgramType.TEXTURE_EXT
                ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Draws nothing in this stand-in. */
    public void drawFrame(int textureId, float[] mvpMatrix, float[] texMatrix, float[] extraMatrix) {
    }

    public void release(boolean doEglCleanup) {
        program = null;
    }
}
