package jp.co.cyberagent.android.gpuimage.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Stand-in for the Grafika GL helper the gpuimage fork carried: the identity matrix and the
 * GL error check the renderer calls.
 */
public final class GlUtil {

    public static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    private GlUtil() {
    }

    /** Throws when GL reports an error for the operation just done. */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
