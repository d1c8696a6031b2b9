/*
 * Builds a mask from two inputs and scans the drawn frame on the CPU for lit points. The fragment
 * shader outputs black unless every RGB channel of the first input exceeds androidThreshold and
 * the second input's red exceeds 0.2. After the parent draws, onDraw reads the frame back and
 * stores up to 512 pixels with a nonzero red byte as CornerPoints, which getCornerArray and
 * getCornerCount then expose.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class GPUImageCustomBlendFilter extends GPUImageTwoInputFilter {
    
    /**
     * A passing red of 0.6 or more makes 1.5*r + 0.1 reach 1.0 and outputs white; below that the
     * second input's own color is kept. Alpha always comes from the second input.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform highp float androidThreshold;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     highp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "     highp vec4 value;\n" +
            "     if (textureColor.r > androidThreshold && textureColor.g > androidThreshold && textureColor.b > androidThreshold ) {\n" +
            "         if (textureColor2.r > 0.2) {\n" +
            "             value = vec4(textureColor2.rgb * 1.5 + 0.1, textureColor2.a);\n" +
            "             if (value.r >= 1.0) {\n" +
            "                 gl_FragColor = vec4(1.0, 1.0, 1.0, textureColor2.a);\n" +
            "             } else {\n" +
            "                 gl_FragColor = vec4(textureColor2.rgb, textureColor2.a);\n" +
            "             }\n" +
            "         } else {\n" +
            "             gl_FragColor = vec4(0.0, 0.0, 0.0, textureColor2.a);\n" +
            "         }\n" +
            "     } else {\n" +
            "         gl_FragColor = vec4(0.0, 0.0, 0.0, textureColor2.a);\n" +
            "     }\n" +
            " }";
    private int numberOfCorners;
    private ByteBuffer rawImagePixels;
    /**
     * This default is kept unless the constructor gets a positive value.
     */
    float mAndroidThreshold = 0.75f;

    /**
     * Reused each frame; only the first getCornerCount() entries come from the latest scan.
     */
    private GPUBlingFilterGroup.CornerPoint[] mCornerArray = new GPUBlingFilterGroup.CornerPoint[512];
    int mAndroidThresholdUniformId = -1;
    // Threshold for the adroid effect
    public GPUImageCustomBlendFilter(float nAndroidThreshold) {
        super(FRAGMENT_SHADER);
        if (nAndroidThreshold > 0.0f) {
            setAndroidThreshold(nAndroidThreshold);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        mAndroidThresholdUniformId = GLES20.glGetUniformLocation(mGLProgId,
                "androidThreshold");
        // Sends the threshold held now, the default included, to the new program.
        setFloat(mAndroidThresholdUniformId, mAndroidThreshold);
    }

    @Override
    public void onDraw(int textureId,
                       FloatBuffer cubeBuffer,
                       FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);

        // Allocated from the first output size, and again when a larger output needs more room.
        if (rawImagePixels == null || rawImagePixels.capacity() < mOutputWidth * mOutputHeight * 4) {
            rawImagePixels = ByteBuffer.allocate(mOutputWidth * mOutputHeight * 4);
        }

        // With no row padding, byte offset i is row i / lineLength and pixel column (i %
        // lineLength) / 4.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
        int lineLength = mOutputWidth * 4;
        // GL returns rows bottom first, so point.y 0 is the bottom row.
        GLES20.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rawImagePixels);
        int bufferLength = mOutputWidth * mOutputHeight * 4;
        // For example, height 1280 skips 1280/64 - 8 = 12 rows.
        int rowSkip = lineLength * (mOutputHeight / 64 - 8);

        // Sparse sampling: every 8th sample jumps ahead, and after 512 samples rows are skipped
        int sampleCount = 0;
        numberOfCorners = 0;
        int cornersAddedToArray = 0;
        int i = 0;
        while (i < bufferLength) {
            // Only the red byte of each pixel is read, as an unsigned value 0..255.
            int luminance = rawImagePixels.get(i) & 0xFF;

            if (luminance > 0) {
                int col = i % lineLength;
                int row = i / lineLength;

                GPUBlingFilterGroup.CornerPoint point = new GPUBlingFilterGroup.CornerPoint();
                // For example, pixel column 320 of width 640 gives x 0.5.
                point.x = (float) (col / 4) / mOutputWidth;
                point.y = (float) row / mOutputHeight;
                point.value = luminance / 255f;
                mCornerArray[cornersAddedToArray] = point;
                cornersAddedToArray++;
                numberOfCorners++;
                numberOfCorners = Math.min(numberOfCorners, 512);
                cornersAddedToArray = Math.min(cornersAddedToArray, 512);
                if (numberOfCorners >= 512) {
                    return;
                }
            }
            // Sample 0 and every 8th sample after it jump 56 pixels, and the rest step one, so 8
            // samples span 63 pixels. Every step is a multiple of 4, so i stays on a red byte.
            if (sampleCount % 8 == 0) {
                i += 224;
            } else {
                i += 4;
            }
            if (++sampleCount >= 512) {
                i += rowSkip;
                sampleCount = 0;
            }
        }

    }


    public void setAndroidThreshold(float mAndroidThreshold) {
        // Equal values queue nothing; before onInit the location is -1, and onInit sends the
        // stored value itself.
        if (this.mAndroidThreshold != mAndroidThreshold) {
            this.mAndroidThreshold = mAndroidThreshold;
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    if (mAndroidThresholdUniformId != -1) {
                        setFloat(mAndroidThresholdUniformId, GPUImageCustomBlendFilter.this.mAndroidThreshold);
                    }
                }
            });
        }
    }

    public GPUBlingFilterGroup.CornerPoint[] getCornerArray() {
        // Returns the internal array, which the next onDraw overwrites.
        return mCornerArray;
    }

    public int getCornerCount() {
        return numberOfCorners;
    }
}
