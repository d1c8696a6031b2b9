/*
 * Plays a local video through a filtered GL surface with an optional looping soundtrack, and can
 * replay it through a TextureMovieEncoder to write the filtered result to a file. onCreate reads
 * paths and the container size; onCreateView reads the video's metadata and builds the
 * GLVideoSurfaceView with a RecordingCallbackHandler. The view's state picks how setupPlayer paces
 * decoding. prepareRecording marks the view RECORD_PENDING and stops the player; the player
 * listener then switches to RECORDING and replays. When that pass stops, the encoder is ended, and
 * its callback hands the result to the listener and restarts playback.
 */
package com.elmevia.fragment;

import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.elmevia.R;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.launch.Logger;
import com.elmevia.videoedit.FilterType;
import com.elmevia.videoedit.GLVideoSurfaceView;
import com.elmevia.videoedit.VideoState;
import com.elmevia.videoedit.player.PlayerListener;
import com.elmevia.videoedit.player.VideoPlayer;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;

public class VideoSingleEditFragment extends Fragment implements
        SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = VideoSingleEditFragment.class.getSimpleName();
    /**
     * Package-private fields are read and written by RecordingCallbackHandler and the two speed
     * controllers; surfaceView stays null when onCreateView's setup fails, and several methods
     * check for that.
     */
    GLVideoSurfaceView surfaceView;
    VideoPlayer videoPlayer;
    RecordingCallbackHandler recordingCallback;
    TextureMovieEncoder movieEncoder;
    MediaPlayer audioPlayer;
    OnRecordingListener listener;
    private String filePath;
    private File sourceFile;
    String soundFilePath;
    private View rootView;
    String resultFilePath;
    File resultFile;

    private int resultWidth;
    private int resultHeight;
    private FrameLayout container;
    private SurfaceTexture surfaceTexture;
    private Surface previewSurface;

    /**
     * Filled from the video's metadata, and a missing key leaves 0; videoDuration is in
     * milliseconds, as MediaMetadataRetriever reports it.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    int videoRotation = 0;
    private long videoDuration = 0;
    int videoBitrate = 0;


    /**
     * Set in microseconds by the handler's onReady; each encoded frame's timestamp is this value
     * plus the frame's time in the video.
     */
    long startTimeUs = 0;
    private boolean hasRecorded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all paths stay null and the container size stays 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            filePath = bundle.getString("VideoSingleEditFragment.bundle.key.file_path");
            if (filePath != null) {
                sourceFile = new File(filePath);
            }

            soundFilePath = bundle.getString("VideoSingleEditFragment.bundle.key.sound_file_path");
            resultFilePath = bundle.getString("VideoSingleEditFragment.bundle.key.result_file_path");
            if (resultFilePath != null) {
                resultFile = new File(resultFilePath);
            }

            // Bundle.getInt returns 0 for a missing key, and the container is then given that
            // size.
            resultWidth = bundle.getInt("VideoSingleEditFragment.bundle.key.result_fragment_width");
            resultHeight = bundle.getInt("VideoSingleEditFragment.bundle.key.result_fragment_height");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_single_edit, group, false);
        final View view = rootView;
        // subscribeOn the main thread runs this whole block there, as the view work requires, so
        // the metadata reading also runs on the main thread.
        Completable.create(emitter -> {
            File file = new File(filePath);
            if (TextUtils.isEmpty(filePath)) {
                emitter.onError(new FileNotFoundException("mFilePath is Empty " + filePath));
            } else if (!file.exists()) {
                emitter.onError(new FileNotFoundException("VideoSingleEditFragment, FILE NOT EXISTS" + filePath));
            } else {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String width, height, rotation, duration, bitrate;
                    try {
                        // The retriever is released in finally so it is freed even when a read
                        // throws; the values are parsed only afterwards.
                        retriever.setDataSource(filePath);
                        width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    } finally {
                        retriever.release();
                    }
                    // A non-numeric value throws NumberFormatException, which is caught below and
                    // sent to onError before the surface view is built.
                    if (width != null) {
                        videoWidth = Integer.parseInt(width);
                    }
                    if (height != null) {
                        videoHeight = Integer.parseInt(height);
                    }
                    if (rotation != null) {
                        videoRotation = Integer.parseInt(rotation);
                    }
                    if (duration != null) {
                        videoDuration = Long.parseLong(duration);
                    }
                    if (bitrate != null) {
                        videoBitrate = Integer.parseInt(bitrate);
                    }
                    AnalyticsHelper.getInstance();
                    // The last stored filter id, or FILTER_ROSY's id when none was stored.
                    int filterId = AnalyticsHelper.getInt("GLVideoSurfaceView.pref.key.stored_filter_type",
                            FilterType.FILTER_ROSY.getID());
                    container = view.findViewById(R.id.surface_container);
                    // The cast requires the container to sit in a RelativeLayout; it is sized to
                    // the result width and height from the arguments.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
                    layoutParams.width = resultWidth;
                    layoutParams.height = resultHeight;
                    container.setLayoutParams(layoutParams);
                    surfaceView = new GLVideoSurfaceView(view.getContext());
                    // Created after the duration is parsed, since the handler converts it to
                    // microseconds on construction.
                    recordingCallback = new RecordingCallbackHandler(this, videoDuration);
                    surfaceView.setFilterById(filterId);
                    surfaceView.setRecordingCallback(recordingCallback);
                    container.addView(surfaceView);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
        }, Crashlytics::logException);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Teardown runs in order. The GL view is paused, detached and released. Audio is released
        // and nulled so startPlayback builds a new player. The preview surface is released and
        // nulled so setupPlayer makes a new one. updateState(false) stops and drops the video
        // player.
        if (surfaceView != null) {
            surfaceView.onPause();
            if (container != null) {
                container.removeAllViews();

            }
            surfaceView.release();
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }

        updateState(false);

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a player that is still held, then releases the surface view again if it still
        // reports a renderer.
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer = null;
        }
        if (surfaceView != null && surfaceView.getRenderer() != null) {
            surfaceView.release();
        }
    }


    /**
     * Null is allowed, since every call site in the fragment and the handler checks it before
     * calling.
     */
    public final void setListener(OnRecordingListener onRecordingListener) {
        this.listener = onRecordingListener;
    }

    /**
     * Requires surfaceView. The SurfaceTexture is fetched once, and its frame listener routes each
     * decoded frame to onFrameAvailable.
     */
    final void setupPlayer() {
        surfaceView.setVideoRotation(videoRotation);
        if (surfaceTexture == null) {
            surfaceTexture = surfaceView.getSurfaceTexture();
            surfaceTexture.setOnFrameAvailableListener(this);
        }

        // Recreated when onPause has released it or the old surface is no longer valid.
        if (previewSurface == null || !previewSurface.isValid()) {
            previewSurface = new Surface(surfaceTexture);
        }

        // RECORDING installs a RecordingSpeedController on both the view and the player, so
        // decoding waits for the encoder; any other state clears the view's controller and paces
        // frames with PlaybackSpeedController.
        switch (surfaceView.getState()) {
            case VIDEO_STATE_RECORDING:
                RecordingSpeedController recordingController = new RecordingSpeedController(this, recordingCallback);
                surfaceView.setSpeedController(recordingController);
                videoPlayer = new VideoPlayer(sourceFile, previewSurface, recordingController, false);
                break;
            default:
                PlaybackSpeedController playbackController = new PlaybackSpeedController(this);
                surfaceView.setSpeedController(null);
                videoPlayer = new VideoPlayer(sourceFile, previewSurface, playbackController, true);
                break;
        }


        // Each new player gets its own listener, and both callbacks branch on the view's state at
        // the moment they fire.
        videoPlayer.setPlayerListener(new PlayerListener() {
            @Override
            public final void onPlaybackStarted() {
                if (surfaceView.getState() == VideoState.VIDEO_STATE_RECORD_PENDING)
                    beginRecording();
            }

            @Override
            public final void onPlaybackStopped() {
                if (surfaceView.getState() == VideoState.VIDEO_STATE_RECORD_PENDING)
                    beginRecording();
                else if (surfaceView.getState() == VideoState.VIDEO_STATE_RECORDING) {
                    if (movieEncoder != null) {
                        int tries = 0;
                        // Waits while a queued timestamp has not been consumed by onFrameRendered,
                        // for at most 100 tries of 10 ms, about one second; interrupts are
                        // swallowed and count as a try.
                        while (surfaceView.isFirstRenderDone() && recordingCallback.peekTimestamp() != -1
                                && tries < 100) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                            tries++;
                        }
                        // The encoder stops at the last queued timestamp, which is the end time of
                        // the recorded pass.
                        movieEncoder.stopRecording(recordingCallback.getLastTimestamp());
                    }
                }
            }

            // RECORDING is set before setupPlayer so its switch picks the recording controller;
            // clearing the first-render flag makes RecordingSpeedController wait for the first
            // render.
            private void beginRecording() {
                surfaceView.setState(VideoState.VIDEO_STATE_RECORDING);
                surfaceView.setFirstRenderFlag(false);
                setupPlayer();
                if (videoPlayer != null) {
                    // onStart fires only when a player was created, just before it plays.
                    if (listener != null) {
                        listener.onStart();
                    }
                    videoPlayer.play();
                }
            }
        });
    }

    /**
     * Stops any current player first, then marks the view PLAYING with the first-render flag set.
     */
    void startPlayback() {
        if (videoPlayer != null) {
            updateState(false);
        }
        surfaceView.setState(VideoState.VIDEO_STATE_PLAYING);
        surfaceView.setFirstRenderFlag(true);
        // replay audio
        if (audioPlayer == null) {
            // The audio player is built only when none exists; prepare errors are only logged.
            // PlaybackSpeedController starts it at frame time 0, not this method.
            if (soundFilePath != null) {
                audioPlayer = new MediaPlayer();
                try {
                    audioPlayer.setDataSource(soundFilePath);
                    audioPlayer.setLooping(true);
                    audioPlayer.prepare();

                } catch (IOException e) {
                    Logger.warn("Failed to init audio player!");
                }
            }
        }
        // setupPlayer assigns videoPlayer in every branch, so play always has a player.
        setupPlayer();
        videoPlayer.play();
    }

    /**
     * A no-op without a player; for example, prepareRecording before any playback leaves the state
     * unchanged. Otherwise it sets RECORD_PENDING or INITIALIZED, then stops and drops the player.
     */
    private void updateState(boolean isRecordPending) {
        if (videoPlayer != null) {
            if (isRecordPending) {
                surfaceView.setState(VideoState.VIDEO_STATE_RECORD_PENDING);
            } else {
                surfaceView.setState(VideoState.VIDEO_STATE_INITIALIZED);
            }
            videoPlayer.stop();
            videoPlayer = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Each new frame on the texture requests one render pass from the GL view.
        surfaceView.requestRender();
    }


    /**
     * Audio is released first, so the next startPlayback builds a fresh player; the pending state
     * then waits for the video player's next start or stop callback.
     */
    public final void prepareRecording() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }

        updateState(true);
    }

    /**
     * Returns FILTER_UNKNOWN when the GL view was never built; setFilter is likewise ignored in
     * that case.
     */
    public final FilterType getFilter() {
        if (surfaceView != null) {
            return surfaceView.getCurrentFilter();
        }
        return FilterType.FILTER_UNKNOWN;
    }

    public final void setFilter(FilterType filter) {
        if (surfaceView != null) {
            surfaceView.setFilter(filter);
        }
    }
}
