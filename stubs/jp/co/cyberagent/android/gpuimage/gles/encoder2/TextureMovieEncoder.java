package jp.co.cyberagent.android.gpuimage.gles.encoder2;

import android.opengl.EGLContext;
import android.opengl.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the gpuimage fork's (Grafika-based) movie encoder. It keeps the encoder's states
 * (2 idle, 1 recording) and the presentation time of each frame handed to it; when recording
 * stops it writes the config's output file, an H.264 mp4 of the output size with one frame at
 * each of those times, by handing the encoding to the machine's ffmpeg, then reports the stop.
 * GL draws no pixels on the JVM, so every frame is a plain grey picture.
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
    private EncoderConfig config;
    private final List<Long> timestamps = new ArrayList<>();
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
    public synchronized void startRecording(EncoderConfig config, Object extra, boolean flag) {
        this.config = config;
        timestamps.clear();
        status = STATUS_RECORDING;
        if (statusListener != null) {
            statusListener.onStartSuccess();
        }
    }

    /** Takes one rendered frame with its presentation time in microseconds. */
    public synchronized void frameAvailableSync(long timestampUs, float[] transform, float[] matrix, int textureId) {
        if (status == STATUS_RECORDING) {
            timestamps.add(timestampUs);
        }
    }

    public void stopRecording(long lastTimestampUs) {
        synchronized (this) {
            if (status != STATUS_RECORDING) {
                return;
            }
            status = STATUS_IDLE;
            writeMovie();
        }
        if (statusListener != null) {
            statusListener.onStopSuccess();
        }
    }

    /** One picture file and an ffconcat list that shows it for each frame's time, encoded by ffmpeg. */
    private void writeMovie() {
        File dir = config.outputFile.getAbsoluteFile().getParentFile();
        File picture = null;
        File list = null;
        try {
            picture = File.createTempFile("frame", ".ppm", dir);
            list = File.createTempFile("frames", ".ffconcat", dir);
            try (OutputStream out = new FileOutputStream(picture)) {
                out.write(("P6\n" + config.outputWidth + " " + config.outputHeight + "\n255\n").getBytes("US-ASCII"));
                byte[] grey = new byte[config.outputWidth * config.outputHeight * 3];
                Arrays.fill(grey, (byte) 128);
                out.write(grey);
            }
            try (PrintWriter out = new PrintWriter(list, "UTF-8")) {
                out.println("ffconcat version 1.0");
                for (int i = 0; i < timestamps.size(); i++) {
                    out.println("file '" + picture.getPath() + "'");
                    // A picture file would otherwise keep its demuxer's 1/25 s time base.
                    out.println("option framerate 1000000");
                    // Each frame lasts until the next one; the last as long as the one before it.
                    if (timestamps.size() > 1) {
                        int at = Math.min(i, timestamps.size() - 2);
                        out.println("duration " + (timestamps.get(at + 1) - timestamps.get(at)) + "us");
                    }
                }
            }
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error",
                    "-f", "concat", "-safe", "0", "-i", list.getPath(), "-fps_mode", "passthrough",
                    "-c:v", "libx264", "-pix_fmt", "yuv420p"));
            if (config.bitRate > 0) {
                command.addAll(Arrays.asList("-b:v", String.valueOf(config.bitRate)));
            }
            command.add(config.outputFile.getPath());
            new ProcessBuilder(command).redirectInput(Redirect.from(new File("/dev/null")))
                    .redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start().waitFor();
        } catch (IOException e) {
            System.err.println("TextureMovieEncoder stand-in: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (picture != null) {
                picture.delete();
            }
            if (list != null) {
                list.delete();
            }
        }
    }
}
