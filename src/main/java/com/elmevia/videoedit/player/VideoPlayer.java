/*
 * Plays the first video track of a file onto a Surface on its own thread. That thread opens a
 * MediaExtractor, sets up a MediaCodec decoder for the track's format, then feeds samples in and
 * releases decoded frames to the surface, with the SpeedController timing each frame. stop only
 * raises a flag the loop checks; however the loop ends, the thread frees the codec and extractor
 * and reports onPlaybackStopped.
 */
package com.elmevia.videoedit.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.elmevia.baselib.launch.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the video track of a file onto a Surface with MediaExtractor and MediaCodec, on its own
 * thread. A SpeedController paces each frame; when looping the clip starts over at its end,
 * otherwise playback stops there.
 */
public class VideoPlayer {

    /**
     * Both dequeue calls wait at most 10 ms, so the loop returns to check stopRequested even when
     * the codec has no buffer ready.
     */
    private static final long TIMEOUT_US = 10000L;

    private final File sourceFile;
    private final Surface outputSurface;
    private final SpeedController speedController;
    private final boolean looping;
    /**
     * Written on the caller's thread and read on the decoding thread, hence volatile.
     */
    private volatile boolean stopRequested;
    private PlayerListener playerListener;
    private Thread thread;

    public VideoPlayer(File sourceFile, Surface outputSurface, SpeedController speedController, boolean looping) {
        this.sourceFile = sourceFile;
        this.outputSurface = outputSurface;
        this.speedController = speedController;
        this.looping = looping;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }

    /** Starts decoding on a new thread. */
    public synchronized void play() {
        // A play while the thread still runs is ignored; the lock pairs with the finally block
        // that clears thread, so a play after the end starts a new thread.
        if (thread != null) {
            return;
        }
        stopRequested = false;
        thread = new Thread(this::run, "VideoPlayer");
        thread.start();
    }

    /** Asks the decoding thread to end; it reports onPlaybackStopped when it has. */
    public void stop() {
        stopRequested = true;
    }

    private void run() {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(sourceFile.getAbsolutePath());
            int track = selectVideoTrack(extractor);
            if (track < 0) {
                throw new IOException("no video track in " + sourceFile);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, outputSurface, null, 0);
            decoder.start();
            // A player stopped before its decoder started never plays, so it only reports the stop.
            if (playerListener != null && !stopRequested) {
                playerListener.onPlaybackStarted();
            }
            decode(extractor, decoder);
        } catch (Exception e) {
            Logger.warn("VideoPlayer failed: " + e);
        } finally {
            if (decoder != null) {
                try {
                    // stop can throw if the codec never reached the started state; the exception
                    // is ignored so release still runs.
                    decoder.stop();
                } catch (IllegalStateException ignored) {
                }
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
            synchronized (this) {
                // Cleared before onPlaybackStopped so the listener can call play again from that
                // callback.
                thread = null;
            }
            if (playerListener != null) {
                playerListener.onPlaybackStopped();
            }
        }
    }

    private static int selectVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        // -1 when no track's MIME type starts with video/, which run turns into an IOException.
        return -1;
    }

    private void decode(MediaExtractor extractor, MediaCodec decoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        long firstTimeUs = -1;
        while (!stopRequested) {
            if (!inputDone) {
                int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (inputIndex >= 0) {
                    ByteBuffer input = decoder.getInputBuffer(inputIndex);
                    int size = extractor.readSampleData(input, 0);
                    if (size < 0) {
                        // Once samples run out, a single empty buffer flagged end-of-stream is
                        // queued and input stops until the next pass.
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex < 0) {
                // Negative results, such as no buffer yet or a format change, carry no frame and
                // are skipped.
                continue;
            }
            boolean endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            boolean render = info.size > 0;
            if (render) {
                if (firstTimeUs < 0) {
                    // Times are relative to the first rendered frame of the pass: frames at 33366
                    // and 66733 microseconds reach the controller as 0 and 33367.
                    firstTimeUs = info.presentationTimeUs;
                }
                speedController.beforeFrame(info.presentationTimeUs - firstTimeUs);
            }
            // true sends the frame to the surface; empty buffers, such as the end-of-stream one,
            // are released without rendering.
            decoder.releaseOutputBuffer(outputIndex, render);
            if (render) {
                speedController.afterFrame();
            }
            if (endOfStream) {
                if (!looping) {
                    return;
                }
                // Starts the next pass from the first frame.
                extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // flush drops what the codec still holds, and resetting firstTimeUs starts the
                // next pass again at time 0.
                decoder.flush();
                inputDone = false;
                firstTimeUs = -1;
            }
        }
    }
}
