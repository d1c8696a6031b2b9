/*
 * Connects the GL render loop to a TextureMovieEncoder that re-encodes the video. The decoder side
 * queues presentation timestamps, and each rendered frame takes the oldest one and is fed to the
 * encoder with it. onReady creates and starts the encoder and stores it and the start time in the
 * fragment. onFrameRendered then encodes frames while the encoder is recording, and the encoder's
 * stop callback returns the result path to the listener and restarts normal playback. The
 * timestamps queue is the shared state, and its monitor guards both the producer and the consumer
 * side.
 */
package com.elmevia.fragment;

import android.opengl.EGL14;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.elmevia.videoedit.RecordingCallback;
import com.elmevia.videoedit.VideoState;

import java.util.LinkedList;
import java.util.Queue;

import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;

final class RecordingCallbackHandler implements RecordingCallback {

    final VideoSingleEditFragment fragment;
    // 记录当前未处理的时间戳
    private Queue<Long> timestamps;
    private Queue<Integer> frameIndices;
    private long lastTimestamp;
    private long minDelta;
    private long durationUs;

    private float[] transformMatrix;
    private int frameCounter;

    /**
     * duration is in milliseconds and is kept in microseconds for progress reports, e.g. 5000 ms
     * becomes 5,000,000 µs.
     */
    public RecordingCallbackHandler(VideoSingleEditFragment fragment, long duration) {
        this.fragment = fragment;
        this.timestamps = new LinkedList<>();
        this.frameIndices = new LinkedList<>();
        this.lastTimestamp = 0;
        this.minDelta = 0;
        this.durationUs = 0;
        this.transformMatrix = new float[16];
        this.frameCounter = 0;

        this.durationUs = duration * 1000;

        Matrix.setIdentityM(transformMatrix, 0);
    }

    /**
     * Called by RecordingSpeedController before each decoded frame; each call adds one timestamp
     * for the renderer to consume.
     */
    public final void enqueueTimestamp(long timestamp) {
        synchronized (timestamps) {
            timestamps.offer(timestamp);
            frameIndices.offer(frameCounter++);
            lastTimestamp = timestamp;

            minDelta = Math.min(minDelta, Math.abs(lastTimestamp - timestamp));
        }
    }

    public final long peekTimestamp() {
        synchronized (timestamps) {
            // -1 signals an empty queue; waiting callers poll this until the renderer has taken
            // the pending timestamp.
            return timestamps.size() == 0 ? -1 : timestamps.peek();
        }
    }

    public final long getLastTimestamp() {
        return lastTimestamp;
    }

    @Override
    public final void onReady() {
        // elapsedRealtime is in milliseconds, so it is scaled to microseconds, e.g. 12,345 ms
        // gives 12,345,000; this is the base that frame times are added to.
        fragment.startTimeUs = SystemClock.elapsedRealtime() * 1000L;
        fragment.movieEncoder = new TextureMovieEncoder();
        fragment.movieEncoder.setCameraOrientation(fragment.videoRotation);

        fragment.movieEncoder.setOnEncoderStatusUpdateListener(new TextureMovieEncoder.OnEncoderStatusUpdateListener() {
            @Override
            public void onStartSuccess() {
            }

            @Override
            public void onStopSuccess() {
                // The result path goes to the listener first; then the view returns to the
                // initialized state and normal playback restarts.
                if (fragment.listener != null) {
                    fragment.listener.onResultReady(fragment.resultFilePath);
                }
                if (fragment.surfaceView != null) {
                    fragment.surfaceView.setState(VideoState.VIDEO_STATE_INITIALIZED);
                    fragment.startPlayback();
                    fragment.surfaceView.notifyRecordingCallback();
                }
            }
        });

        if (fragment.movieEncoder.checkRecordingStatus(2)) {
            if (fragment.resultFile != null) {
                // Output size and bitrate copy the source video. eglGetCurrentContext returns the
                // context current on the calling thread, so this must run where the renderer's
                // context is current for the encoder to share its textures.
                fragment.movieEncoder.startRecording(
                        new TextureMovieEncoder.EncoderConfig(
                                fragment.resultFile,
                                fragment.videoWidth, fragment.videoHeight,
                                fragment.videoWidth, fragment.videoHeight,
                                fragment.videoBitrate,
                                EGL14.eglGetCurrentContext(),
                                fragment.startTimeUs, new TextureMovieEncoder.EncoderListener() {

                            @Override
                            public void onQueryMediaCodecInfoDone(int state) {

                            }

                            @Override
                            public void onMediaCodeConfigureFailed(int codecType, String codec, int width, int height) {

                            }

                            @Override
                            public void onEglCoreCreateFailed(String message) {

                            }
                        }
                        ),
                        null, false);
            }
        }
    }

    @Override
    public final void onSupportChecked(boolean isRecording) {
        if (fragment.listener != null) {
            fragment.listener.onRecordingChanged(isRecording);
        }
    }

    @Override
    public final void onSurfaceSizeChanged() {
        fragment.startPlayback();
    }

    @Override
    public final void onFrameRendered(float[] transformMatrix, int textureName) {
        if (fragment.movieEncoder != null) {
            synchronized (timestamps) {
                if (fragment.movieEncoder.checkRecordingStatus(1)) {
                    Long next = timestamps.poll();
                    // An empty queue means no decoded frame is waiting, so this render is not
                    // encoded.
                    if (next != null) {
                        fragment.movieEncoder.frameAvailableSync(
                                next, transformMatrix, TextureMovieEncoder.IDENTITY_MATRIX, textureName
                        );
                        if (fragment.listener != null) {
                            // Progress passes the queued timestamp together with the total
                            // duration in microseconds.
                            fragment.listener.onProgress(next, durationUs);
                        }
                    }
                }
            }
        }
    }
}
