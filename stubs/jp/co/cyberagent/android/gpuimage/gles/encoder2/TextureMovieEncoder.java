package jp.co.cyberagent.android.gpuimage.gles.encoder2;

import android.opengl.EGLContext;
import android.opengl.Matrix;

import java.io.File;

/**
 * Stand-in for the gpuimage fork's (Grafika-based) movie encoder. Encoding is not rebuilt: it
 * keeps the encoder's states (2 idle, 1 recording), counts the frames handed to it and reports
 * start and stop to its listener; it writes no file.
 */
public class TextureMovieEncoder {

    public static final Object LOCKER = new Object();
    public static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    public static final int STATUS_RECORDING = 1;
    public static final int STATUS_IDLE = 2;

    private volatile int status = STATUS_IDLE;
    private int cameraOrientation;
    private int frameCount;
    private long lastTimestamp;
    private OnEncoderStatusUpdateListener statusListener;

    public interface OnEncoderStatusUpdateListener {
        void onStartSuccess();

        void onStopSuccess();
    }

    public interface EncoderListener {
        void onQueryMediaCodecInfoDone(int state);

        void onMediaCodeConfigureFailed(int codecType, String codec, int width, int height);

        void onEglCoreCreateFailed(String message);
    }

    /** What to record: output file, input and output size, bit rate, shared context, base time. */
    public static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int outputWidth;
        final int outputHeight;
        final int bitRate;
        final EGLContext eglContext;
        final long startTimeUs;
        final EncoderListener listener;

        public EncoderConfig(File outputFile, int width, int height, int outputWidth, int outputHeight,
                             int bitRate, EGLContext eglContext, long startTimeUs, EncoderListener listener) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.bitRate = bitRate;
            this.eglContext = eglContext;
            this.startTimeUs = startTimeUs;
            this.listener = listener;
        }
    }

    public void setCameraOrientation(int orientation) {
        cameraOrientation = orientation;
    }

    public void setOnEncoderStatusUpdateListener(OnEncoderStatusUpdateListener listener) {
        statusListener = listener;
    }

    public boolean checkRecordingStatus(int expected) {
        return status == expected;
    }

    /** Starts recording; the two last arguments (callers pass null and false) are not used here. */
    public void startRecording(EncoderConfig config, Object extra, boolean flag) {
        frameCount = 0;
        status = STATUS_RECORDING;
        if (statusListener != null) {
            statusListener.onStartSuccess();
        }
    }

    /** Takes one rendered frame with its presentation time in microseconds. */
    public void frameAvailableSync(long timestampUs, float[] transform, float[] matrix, int textureId) {
        if (status == STATUS_RECORDING) {
            frameCount++;
            lastTimestamp = timestampUs;
        }
    }

    public void stopRecording(long lastTimestampUs) {
        if (status != STATUS_RECORDING) {
            return;
        }
        status = STATUS_IDLE;
        if (statusListener != null) {
            statusListener.onStopSuccess();
        }
    }
}
