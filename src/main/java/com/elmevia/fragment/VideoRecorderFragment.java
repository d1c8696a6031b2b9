/*
 * Runs a record-along screen: a reference video loops in an ExoPlayer view while the camera
 * previews in a smaller box, and a press on the record ring starts a countdown that leads into
 * camera recording. The video comes from the launch URI, or from the bundled sample when none is
 * given. Recording ends when the player reaches the end of the video, or after the remaining
 * progress time once the ring is tapped again. The recorded file and the main video are then
 * passed, with the chosen playback rate, to FFmpegManager.speedUp, and its result goes to a
 * thumbnail task and a start action. The flags recording, speedingUp, finished and cameraReady are
 * shared by the lifecycle methods, the click handler and the callbacks. applyPreviewState and
 * applyPlayerState keep the UI and the player in step.
 */
package com.elmevia.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.elmevia.R;
import com.elmevia.activity.ResultActivity;
import com.elmevia.analytics.event.AnalyticsEvent;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.ffmpeg.FFmpegCallback;
import com.elmevia.baselib.ffmpeg.FFmpegManager;
import com.elmevia.baselib.launch.AudioUtils;
import com.elmevia.baselib.launch.Logger;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.baselib.launch.ScreenUtils;
import com.elmevia.baselib.ui.IconFontTextView;
import com.elmevia.camera.CameraCircleProgressBarView;
import com.elmevia.camera.CameraManager;
import com.elmevia.camera.CameraProgressController;
import com.elmevia.camera.CameraStateListener;
import com.elmevia.camera.CameraTexturePreview;
import com.elmevia.camera.PressGestureHelper;
import com.elmevia.camera.RecordTimeListener;
import com.elmevia.video.view.VideoPlayerTextureView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The fragment is also the click listener for the back button, the record ring, the ratio button
 * and the three speed labels, and onClick dispatches on the view id.
 */
public class VideoRecorderFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    /*package*/ CameraTexturePreview cameraPreview;
    /*package*/ VideoPlayerTextureView videoView;
    @SuppressWarnings("FieldCanBeLocal")
    private CameraCircleProgressBarView recordProgressBar;
    private CameraProgressController progressController;
    private ImageButton switchCameraButton;
    private IconFontTextView ratioButton;
    private TextView tipText;
    private View controlsView;
    private TextView epicSpeedText;
    private TextView slowSpeedText;
    private TextView normalSpeedText;
    private IconFontTextView backButton;
    private RelativeLayout speedPanel;
    private RelativeLayout previewContainer;
    /* package */ ProgressBar progressBar;
    /* package */ TextView progressText;
    /* package */ TextView countdownText;
    /**
     * The maximum frame rate prepareMediaRecorder allows, in frames per second; the camera reports
     * ranges in thousandths, so this cap becomes 30000 there.
     */
    private static int MAX_FRAME_RATE = 30;
    /**
     * Used by the ratio button as the line between portrait-shaped and landscape-shaped videos: a
     * width/height below 1 counts as portrait.
     */
    static float DEFAULT_RATIO = 1.f;
    static float HALF_RATIO = 0.5f;
    static float LOW_RATIO = 0.3f;

    // Addons
    /*package*/ Disposable recordingDisposable;

    // Core
    /*package*/ CameraManager cameraManager;
    /*package*/ MediaRecorder mediaRecorder;
    /**
     * Wraps the camera preview texture for the MediaRecorder; it is created in
     * prepareMediaRecorder and released together with the recorder in releaseMediaRecorder.
     */
    private Surface recorderPreviewSurface;
    /*package*/ SimpleExoPlayer player;
    /*package*/ FFmpegManager ffmpegTask;

    // Playback speed
    private PlaybackSpeed playbackSpeed = PlaybackSpeed.PLAYBACK_SPEED_NORMAL;

    // Playback parameters
    /*package*/ String videoUri = "";
    /*package*/ Point screenSize = new Point();
    /*package*/ boolean recording = false;
    /**
     * False means the video is fitted inside the screen at rotation 0; the ratio button flips it
     * each time it rescales the video.
     */
    private boolean fullRatio = false;
    /*package*/ boolean speedingUp = false;
    /*package*/ boolean finished = false;
    /*package*/ boolean cameraReady = false;
    private int previewState = RecordState.NONE;
    private int playerState = RecordState.NONE;

    // Player playback parameters, used to save, and restore
    /*package*/ long playerPosition;
    /*package*/ int playerWindowIndex;

    /**
     * Drives the countdown before recording. Start shows whole seconds (a time of 3000 ms shows
     * "3") and puts both player and preview into COUNTDOWN. Tick refreshes the number. Finish
     * moves the preview to RECORDING and starts the recorder. Cancel returns both to IDLE.
     */
    private PressGestureHelper pressHelper = new PressGestureHelper(getContext(), new RecordTimeListener() {
        @Override
        public void onCountdownStart(long time) {
            // countdownText is null until onCreateView has run, so no state is applied before the
            // views exist.
            if (countdownText != null) {
                countdownText.setText(Long.toString(time / 1000));
                applyPlayerState(RecordState.COUNTDOWN);
                applyPreviewState(RecordState.COUNTDOWN);
            }
        }

        @Override
        public void onCountdownTick(long time) {
            // Ticks only update the text while COUNTDOWN has made it visible; after a cancel or a
            // state change it stays hidden.
            if (countdownText != null && countdownText.getVisibility() == View.VISIBLE) {
                countdownText.setText(Long.toString(time / 1000));
            }
        }

        @Override
        public void onCountdownFinish() {
            // Switching the preview first starts the progress ring with the video's scaled
            // duration before the recorder setup begins.
            applyPreviewState(RecordState.RECORDING);
            // Recording setup runs off the main thread through MediaRecorderStartAction; a failure
            // is logged to Crashlytics and returns the screen to idle.
            Completable.complete().observeOn(Schedulers.io())
                    .subscribe(new MediaRecorderStartAction(VideoRecorderFragment.this), Crashlytics::logException);
        }

        @Override
        public void onCountdownCancel() {
            // Rewinds and loops the reference video again and restores the idle controls.
            applyPlayerState(RecordState.IDLE);
            applyPreviewState(RecordState.IDLE);
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields null; like an empty string, it later selects the sample video
            // through TextUtils.isEmpty.
            videoUri = args.getString("video_redorder_launch_uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The camera manager is a shared instance, enabled here and disabled again in onDestroy.
        cameraManager = CameraManager.getInstance();
        cameraManager.setEnabled(true);

        rootView = inflater.inflate(R.layout.fragment_video_recorder, container, false);
        videoView = rootView.findViewById(R.id.texture_video);
        cameraPreview = rootView.findViewById(R.id.camera_preview);
        cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The listener is installed per surface, so each new texture re-registers it
                // before the camera is opened.
                CameraManager.getInstance().setListener(new CameraStateListener() {
                    @Override
                    public void onOpened(boolean ready) {
                        if (!ready) {
                            Logger.warn("Failed to open camera!!!");
                        }

                        if (cameraManager != null) {
                            // 9:16 screens use preview mode 1, all others mode 2
                            int previewMode = (double) screenSize.x / screenSize.y == 0.5625 ? 1 : 2;
                            // The mode picks the default preview width and height. For example, a
                            // 1080x1920 screen gives exactly 0.5625 and mode 1, while a 1080x2340
                            // screen gives about 0.46 and mode 2.
                            cameraManager.startPreview(cameraPreview.getSurfaceTexture(),
                                    CameraManager.getDefaultWidth(previewMode),
                                    CameraManager.getDefaultHeight(previewMode),
                                    NoOpPreviewCallback.callback);
                        }
                    }

                    @Override
                    public void onPreviewSize(int width, int height) {
                        if (cameraPreview != null) {
                            CameraTexturePreview preview = cameraPreview;
                            ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
                            layoutParams.width = preview.getResources().getDimensionPixelSize(R.dimen.camera_preview_width);
                            // The view's height/width equals the preview's width/height. With a
                            // fixed width of 300 px and a reported 1280x720 preview, the height is
                            // 300 / (720/1280) = 533 px, which gives a portrait box.
                            layoutParams.height = (int) (layoutParams.width / ((double) height / width));
                            preview.setLayoutParams(layoutParams);
                        }

                        // Record taps are ignored until this point, because onClick checks
                        // cameraReady before doing anything.
                        cameraReady = true;
                    }

                    @Override
                    public void onReleased() {
                        cameraReady = false;
                    }

                    @Override
                    public void onError(int error) {
                        Logger.warn("camera onError " + error);

                        // An error makes the record ring inert again until a later preview size
                        // report.
                        cameraReady = false;
                    }
                });
                // The camera is opened only after the listener above is installed, so
                // onOpened can never be missed.
                if (cameraPreview != null) {
                    CameraManager.getInstance().openCamera(true);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Stops the preview and frees the camera whenever the texture goes away. Returning
                // true lets the TextureView release the SurfaceTexture itself.
                if (cameraManager != null) {
                    cameraManager.stopPreview();
                }
                if (cameraManager != null) {
                    cameraManager.stopPreview();
                    cameraManager.releaseCamera();
                }

                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        countdownText = rootView.findViewById(R.id.countdown_text);

        final View previewArea = rootView.findViewById(R.id.play_area);
        previewArea.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so the resize runs only once per
                // view creation.
                previewArea.getViewTreeObserver().removeOnPreDrawListener(this);

                // Only in the natural portrait rotation is the play area stretched to the full
                // display height; other rotations keep the layout's height.
                switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_0:
                        RelativeLayout.LayoutParams lp = RelativeLayout.LayoutParams.class.cast(previewArea.getLayoutParams());
                        lp.height = ScreenUtils.getDisplaySize(getActivity()).y;
                        previewArea.setLayoutParams(lp);
                        break;
                    default:
                }
                return true;
            }
        });

        speedPanel = rootView.findViewById(R.id.speed_panel);
        progressBar = rootView.findViewById(R.id.progress_bar);
        progressText = rootView.findViewById(R.id.progress_text);
        previewContainer = rootView.findViewById(R.id.camera_controllers);
        recordProgressBar = previewContainer.findViewById(R.id.record_progress);
        ratioButton = previewContainer.findViewById(R.id.scale_button);
        tipText = previewContainer.findViewById(R.id.tip_text);
        switchCameraButton = previewContainer.findViewById(R.id.switch_camera_button);
        controlsView = previewContainer.findViewById(R.id.controls_view);
        epicSpeedText = previewContainer.findViewById(R.id.speed_epic);
        slowSpeedText = previewContainer.findViewById(R.id.speed_slow);
        normalSpeedText = previewContainer.findViewById(R.id.speed_normal);
        recordProgressBar.setOnClickListener(this);
        ratioButton.setOnClickListener(this);
        epicSpeedText.setOnClickListener(this);
        slowSpeedText.setOnClickListener(this);
        normalSpeedText.setOnClickListener(this);
        // The controller and the ring are bound in both directions: the ring holds the controller,
        // and the controller draws progress into the ring.
        progressController = new CameraProgressController();
        recordProgressBar.setController(progressController);
        progressController.bindView(recordProgressBar);

        backButton = rootView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        final View bottomArea = rootView.findViewById(R.id.bottom_area);
        bottomArea.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs once. It pushes the bottom area down by the status bar height so it is not
                // covered.
                bottomArea.getViewTreeObserver().removeOnPreDrawListener(this);

                RelativeLayout.LayoutParams lp = RelativeLayout.LayoutParams.class.cast(bottomArea.getLayoutParams());
                lp.topMargin = ScreenUtils.getStatusBarHeight(getActivity());
                bottomArea.setLayoutParams(lp);
                return true;
            }
        });

        // Replaces the field's NORMAL default with SLOW. The player does not exist yet at this
        // point, so the rate is applied later when initPlayer calls updatePlaybackSpeed.
        selectSpeed(PlaybackSpeed.PLAYBACK_SPEED_SLOW, false);
        applyPreviewState(RecordState.IDLE);

        // Read last, but the camera and pre-draw callbacks that use it fire only after the view is
        // attached.
        screenSize = ScreenUtils.getScreenSize(getContext());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On API above 23 the player lives from onStart to onStop; on 23 and below it lives from
        // onResume to onPause, mirrored in the release calls.
        if (Util.SDK_INT > 23) {
            initPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check stops a second player from being built when onResume follows onStart on
        // an older API.
        if (Util.SDK_INT <= 23 && player == null) {
            initPlayer();
        }

        // Each resume restarts the looping reference video from the beginning and shows the idle
        // controls.
        applyPreviewState(RecordState.IDLE);
        applyPlayerState(RecordState.IDLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressBar != null) {
            progressBar.clearAnimation();
        }

        // A countdown still in progress is cancelled, so its finish callback cannot start
        // recording while the fragment is paused.
        if (pressHelper != null && pressHelper.isHolding()) {
            pressHelper.cancel();
        }

        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }

        // Drops a pending timed stop from the record ring, so it cannot fire after the pause.
        if (recordingDisposable != null && !recordingDisposable.isDisposed()) {
            recordingDisposable.dispose();
            recordingDisposable = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }

        // Captured before stopRecording(false) clears the flag. An interrupted recording ends the
        // activity instead of leaving a partial take.
        boolean wasRecording = recording;
        if (recording) {
            stopRecording(false);
        }
        // A speed-up that has not reported finish is cancelled. Once onFinish has set finished,
        // the task is left to its follow-up actions.
        if (ffmpegTask != null && !finished) {
            ffmpegTask.cancel();
        }

        if (wasRecording) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the FFmpeg callback and the task reference, then stops and frees the progress
        // controller. It also disables the camera manager, pairing the enable call in
        // onCreateView.
        if (ffmpegTask != null) {
            ffmpegTask.clearCallback();
            ffmpegTask = null;
        }

        if (progressController != null) {
            progressController.stop();
            progressController.release();
        }

        cameraManager.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button: {
                // Each branch reports an analytics event with its own action code before acting.
                AnalyticsEvent event = new AnalyticsEvent();
                AnalyticsHelper.init();
                event.source = AnalyticsHelper.getSource();
                event.action = 2;
                event.report();

                getActivity().onBackPressed();
                break;
            }
            case R.id.record_progress: {
                AnalyticsEvent event = new AnalyticsEvent();
                AnalyticsHelper.init();
                event.source = AnalyticsHelper.getSource();
                event.action = 11;
                event.report();

                // Until the camera has reported a preview size, the tap is only counted in
                // analytics.
                if (!cameraReady) {
                    break;
                }
                // A tap has three outcomes. During a countdown it cancels back to idle. While
                // recording it schedules a stop. Otherwise it starts the countdown through
                // startRecording.
                if (pressHelper.isHolding()) {
                    pressHelper.cancel();
                    applyPreviewState(RecordState.IDLE);
                    recording = false;
                } else if (recording) {
                    if (recordingDisposable == null) {
                        // The stop waits for the ring's remaining time, with negatives clamped to
                        // 0. For example, 2500 ms left fires after 2500 ms, then stops the
                        // recorder and the preview and starts the speed-up. While a timer is
                        // stored, further taps do not add another.
                        recordingDisposable = Completable.timer(
                                progressController.getRemainingTime() >= 0L ? progressController.getRemainingTime() : 0L,
                                TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(() -> {
                                            stopRecording(false);
                                            if (cameraManager != null) {
                                                cameraManager.stopPreview();
                                            }
                                            startSpeedUp();
                                        },
                                        Crashlytics::logException);
                    }
                } else {
                    startRecording();
                }
                break;
            }
            case R.id.scale_button: {
                if (videoView != null) {
                    // Uses the size stored by onVideoSizeChanged through setOriginalSize.
                    float videoAspectRatio = videoView.getOriginalWidth() / (float) videoView.getOriginalHeight();
                    float screenAspectRatio = screenSize.x / (float) screenSize.y;
                    if (!fullRatio) {
                        int targetWidth, targetHeight;
                        // For the rotated view, a 720x1280 video (0.5625) on a 1080x1920 screen
                        // gets width 1080 and height 607, passed swapped as (607, 1080, 270). A
                        // 1280x720 video gets height 1920 and width 1080, passed as (1920, 1080,
                        // 270).
                        if (videoAspectRatio < DEFAULT_RATIO) {
                            targetWidth = screenSize.x;
                            targetHeight = (int) (targetWidth * videoAspectRatio);
                        } else {
                            targetHeight = screenSize.y;
                            targetWidth = (int) (targetHeight / videoAspectRatio);
                        }
                        videoView.applyScaleRotation(targetHeight, targetWidth, 270);
                    } else {
                        int targetWidth, targetHeight;
                        // Fits the video inside the screen, as onVideoSizeChanged does. For
                        // example, 1280x720 on 1080x1920 is wider than the screen, so it gets
                        // 1080x607 at rotation 0.
                        if (videoAspectRatio > screenAspectRatio) {
                            targetWidth = screenSize.x;
                            targetHeight = (int) (targetWidth / videoAspectRatio);
                        } else {
                            targetWidth = (int) (videoAspectRatio * screenSize.y);
                            targetHeight = screenSize.y;
                        }
                        videoView.applyScaleRotation(targetWidth, targetHeight, 0);
                    }
                    // The toggle only flips when the view exists; the analytics event below is
                    // sent either way.
                    fullRatio = !fullRatio;
                }
                AnalyticsEvent event = new AnalyticsEvent();
                AnalyticsHelper.init();
                event.source = AnalyticsHelper.getSource();
                event.action = 14;
                event.report();
                break;
            }
            case R.id.speed_epic: {
                // User picks pass true, so the reference video restarts from the beginning at the
                // new rate.
                selectSpeed(PlaybackSpeed.PLAYBACK_SPEED_EPIC, true);
                break;
            }
            case R.id.speed_slow: {
                selectSpeed(PlaybackSpeed.PLAYBACK_SPEED_SLOW, true);
                break;
            }
            case R.id.speed_normal: {
                selectSpeed(PlaybackSpeed.PLAYBACK_SPEED_NORMAL, true);
                break;
            }
            default:
                break;
        }
    }

    static final void noOpFunction() {
        // No op
    }

    /*package*/ FFmpegCallback ffmpegListener = new RecordingCallback();

    /*package*/ final class RecordingCallback implements FFmpegCallback {
        /**
         * Gives code that holds this callback a way back to the enclosing fragment.
         */
        final VideoRecorderFragment outer = VideoRecorderFragment.this;

        @Override
        public void onStart() {
            Logger.verbose("FFmpeg onStart");
        }

        @Override
        public void onFinish(final Message msg) {
            Bundle data = msg.getData();
            // Either path is null if the message bundle lacks its key.
            final String soundFile = data.getString("tmp_sound_file_path");
            final String videoFile = data.getString("tmp_video_file_path");
            Logger.verbose("FFmpeg onComplete, video tmp:" + videoFile + ", sound tmp:" + soundFile);
            AnalyticsEvent event = new AnalyticsEvent();
            AnalyticsHelper.init();
            event.source = AnalyticsHelper.getSource();
            event.action = 12;
            event.report();

            // Set before the follow-up work is scheduled, so a later onStop does not cancel the
            // finished task.
            finished = true;

            // The thumbnail task runs on the computation scheduler. Without observeOn, the start
            // action receives both paths on the thread that completed the task, and errors go to
            // Crashlytics.
            Completable.create(new BlurThumbnailTask(this, videoFile))
                    .subscribeOn(Schedulers.computation())
                    .subscribe(new VideoRecorderStartAction(this, videoFile, soundFile), Crashlytics::logException);
        }

        @Override
        public void onProgress(int progress) {
            Logger.verbose("FFmpeg onUpdate, progress:" + progress);
            // Values above 100 are shown as 99; for example, 105 becomes 99, while exactly 100
            // stays 100.
            if (progress > 100) {
                progress = 99;
            }
            progressBar.setProgress(progress);
            progressText.setText(String.valueOf(progress));
        }

        @Override
        public void onError(String errorMsg) {
            Logger.verbose("FFmpeg onError, error:" + errorMsg);
            AnalyticsEvent event = new AnalyticsEvent();
            AnalyticsHelper.init();
            event.source = AnalyticsHelper.getSource();
            event.action = 13;
            event.report();
            Crashlytics.log(errorMsg);

            // Clean up
            File outputFile = MediaFiles.getRecordedVideoFile(getContext());
            if (outputFile.exists()) {
                outputFile.delete();
            }
            applyPlayerState(RecordState.IDLE);
            applyPreviewState(RecordState.IDLE);
            speedingUp = false;
            if (ffmpegTask != null) {
                ffmpegTask.clearCallback();
            }

            Toast.makeText(getContext(), R.string.video_processing_error, Toast.LENGTH_SHORT).show();
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /*package*/ void startResultActivity(String videoPath, String soundPath) {
        if (getActivity() != null) {
            String launchVideoPath = TextUtils.isEmpty(videoUri) ? null : Uri.parse(videoUri).getPath();
            ResultActivity.start(AppContext.getContext(), videoPath, soundPath, launchVideoPath);
            getActivity().finish();
        }
    }

    // Core methods
    private synchronized void startRecording() {
        // Only arms the flag, unmutes the stream and starts the countdown. The MediaRecorder
        // itself is started when the countdown finishes. Both this and stopRecording synchronize
        // on the fragment.
        if (recording == false) {
            recording = !recording;
            AudioUtils.unmuteStream(getActivity());
            pressHelper.start();
        }
    }

    /*package*/ synchronized void stopRecording(boolean isVideoFinished) {
        // With isVideoFinished true, the recorder is stopped even when the flag is false, and the
        // flag is left unchanged. With false, the flag is cleared.
        if (recording || isVideoFinished) {
            if (isVideoFinished == false) {
                recording = !recording;
            }
            if (mediaRecorder != null) {
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid data was
                    // recorded, such as right after start. It is logged, and the recorder is still
                    // released.
                    mediaRecorder.stop();
                } catch (RuntimeException error) {
                    Crashlytics.logException(error);
                }
                releaseMediaRecorder();
            }
        }
    }

    /*package*/ void applyPreviewState(int previewState) {
        // Updates are skipped once the fragment is detached from its activity.
        if (isDetached()) {
            return;
        }
        final Resources resources = AppContext.getContext().getResources();

        // IDLE shows the controls and tip with a thin grey ring. COUNTDOWN thickens the ring with
        // a half-alpha red track and hides the controls. RECORDING keeps that look and starts the
        // progress timing. PROCESSING hides the camera and its controls and shows the speed panel.
        switch (previewState) {
            case RecordState.IDLE: {
                countdownText.setVisibility(View.GONE);
                previewContainer.setVisibility(View.VISIBLE);
                cameraPreview.setVisibility(View.VISIBLE);
                recordProgressBar.setFillColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null), 0);
                recordProgressBar.setBackgroundProgressColor(ResourcesCompat.getColor(resources, R.color.color_8f8f8f, null), 255);
                recordProgressBar.setProgressColor(ResourcesCompat.getColor(resources, R.color.color_8f8f8f, null), 255);
                recordProgressBar.setProgressBarWidth(ScreenUtils.dpToPx(2f));
                recordProgressBar.setBackgroundProgressBarWidth(ScreenUtils.dpToPx(2f));
                switchCameraButton.setSelected(false);
                progressController.stop();
                controlsView.setVisibility(View.VISIBLE);
                ratioButton.setVisibility(View.VISIBLE);
                tipText.setVisibility(View.VISIBLE);
                setSpeedPanelVisible(false);
                break;
            }
            case RecordState.COUNTDOWN: {
                countdownText.setVisibility(View.VISIBLE);
                cameraPreview.setVisibility(View.VISIBLE);
                previewContainer.setVisibility(View.VISIBLE);
                recordProgressBar.setFillColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null), 0);
                recordProgressBar.setBackgroundProgressColor(ResourcesCompat.getColor(resources, R.color.color_c72828, null), 128);
                recordProgressBar.setProgressColor(ResourcesCompat.getColor(resources, R.color.color_8f8f8f, null), 0);
                recordProgressBar.setProgressBarWidth(ScreenUtils.dpToPx(6.22f));
                recordProgressBar.setBackgroundProgressBarWidth(ScreenUtils.dpToPx(6.22f));
                switchCameraButton.setSelected(true);
                progressController.stop();
                controlsView.setVisibility(View.INVISIBLE);
                ratioButton.setVisibility(View.INVISIBLE);
                tipText.setVisibility(View.INVISIBLE);
                setSpeedPanelVisible(false);
                break;
            }
            case RecordState.RECORDING: {
                countdownText.setVisibility(View.GONE);
                cameraPreview.setVisibility(View.VISIBLE);
                previewContainer.setVisibility(View.VISIBLE);
                recordProgressBar.setFillColor(ResourcesCompat.getColor(resources, android.R.color.transparent, null), 0);
                recordProgressBar.setBackgroundProgressColor(ResourcesCompat.getColor(resources, R.color.color_c72828, null), 128);
                recordProgressBar.setProgressColor(ResourcesCompat.getColor(resources, R.color.color_8f8f8f, null), 255);
                recordProgressBar.setProgressBarWidth(ScreenUtils.dpToPx(6.22f));
                recordProgressBar.setBackgroundProgressBarWidth(ScreenUtils.dpToPx(6.22f));
                switchCameraButton.setSelected(true);
                recordProgressBar.setDrawCircle(100);
                File videoFile;
                // Null or an empty string selects the sample video, as in initPlayer and
                // startResultActivity.
                if (TextUtils.isEmpty(videoUri)) {
                    MediaFiles.prepareSampleVideo(getContext());
                    videoFile = MediaFiles.getSampleVideoFile(getContext());
                } else {
                    videoFile = new File(Uri.parse(videoUri).getPath());
                }

                // The ring's length is the video duration divided by the rate; if getRate returns
                // 0.5, a 10000 ms video gives 20000 ms of progress.
                long max = (long) (MediaFiles.getVideoDuration(getContext(), videoFile) / playbackSpeed.getRate());
                progressController.setMaxDuration(max);
                progressController.resetProgress();
                progressController.start();
                controlsView.setVisibility(View.INVISIBLE);
                ratioButton.setVisibility(View.INVISIBLE);
                tipText.setVisibility(View.INVISIBLE);
                setSpeedPanelVisible(false);
                break;
            }
            case RecordState.PROCESSING: {
                countdownText.setVisibility(View.GONE);
                cameraPreview.setVisibility(View.INVISIBLE);
                previewContainer.setVisibility(View.INVISIBLE);
                setSpeedPanelVisible(true);
                break;
            }
            default:
                break;
        }
    }

    /*package*/ void applyPlayerState(int playerState) {
        // Without a player, state changes touch only the views.
        if (player != null) {
            switch (playerState) {
                case RecordState.IDLE: {
                    player.setPlayWhenReady(false);
                    player.seekTo(0L);
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                    // IDLE pauses, rewinds and turns on single-item looping before resuming, so
                    // the reference video plays from the start in a loop.
                    player.setPlayWhenReady(true);
                    break;
                }
                case RecordState.COUNTDOWN: {
                    player.setPlayWhenReady(false);
                    // Looping is switched off so playback can reach STATE_ENDED; the listener in
                    // initPlayer uses that state to stop recording.
                    player.setRepeatMode(Player.REPEAT_MODE_OFF);
                    player.seekTo(0L);
                    break;
                }
                case RecordState.RECORDING: {
                    player.setPlayWhenReady(true);
                    break;
                }
                case RecordState.PROCESSING: {
                    player.setPlayWhenReady(false);
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void setSpeedPanelVisible(boolean visible) {
        if (visible) {
            speedPanel.setVisibility(View.VISIBLE);
        } else {
            speedPanel.setVisibility(View.GONE);
        }
    }

    private void selectSpeed(PlaybackSpeed speed, boolean startPlay) {
        // Stores the rate, then clears all three labels so only the chosen one stays selected.
        playbackSpeed = speed;
        epicSpeedText.setSelected(false);
        slowSpeedText.setSelected(false);
        normalSpeedText.setSelected(false);

        switch (speed) {
            case PLAYBACK_SPEED_NORMAL: {
                normalSpeedText.setSelected(true);
                break;
            }
            case PLAYBACK_SPEED_SLOW: {
                slowSpeedText.setSelected(true);
                break;
            }
            case PLAYBACK_SPEED_EPIC: {
                epicSpeedText.setSelected(true);
                break;
            }
            default:
                break;
        }

        // Applied to the live player if there is one; otherwise initPlayer applies it later.
        updatePlaybackSpeed();

        if (startPlay) {
            applyPlayerState(RecordState.IDLE);
        }
    }

    private void initPlayer() {
        // The player is built only when absent, but a fresh media source is prepared on every
        // call.
        if (player == null) {
            DefaultRenderersFactory factory = new DefaultRenderersFactory(getActivity());
            DefaultTrackSelector trackSelector = new DefaultTrackSelector();
            DefaultLoadControl loadControl = new DefaultLoadControl();
            player = ExoPlayerFactory.newSimpleInstance(factory, trackSelector, loadControl);
            if (videoView != null) {
                player.setVideoTextureView(videoView);
            }
            updatePlaybackSpeed();
            player.addVideoListener(new VideoListener() {
                @Override
                public void onRenderedFirstFrame() {
                    // No op
                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    // Zero sizes arrive before the real size is known and are ignored.
                    if (width == 0 || height == 0) {
                        // Don't do anything, we do not know how wide this.
                        return;
                    }

                    float videoAspectRatio = (float)width / height;
                    float screenAspectRatio = screenSize.x / (float)screenSize.y;
                    if (videoView != null) {
                        // The view is made screen-sized, and the video inside it is scaled to fit.
                        // For example, 1280x720 on 1080x1920 is drawn at 1080x607.
                        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                        lp.width = screenSize.x;
                        lp.height = screenSize.y;

                        int targetWidth, targetHeight;
                        if (videoAspectRatio > screenAspectRatio) {
                            targetWidth = screenSize.x;
                            targetHeight = (int) (targetWidth / videoAspectRatio);
                        } else {
                            targetWidth = (int) (videoAspectRatio * screenSize.y);
                            targetHeight = screenSize.y;
                        }

                        videoView.setLayoutParams(lp);
                        videoView.setOriginalSize(width, height);
                        videoView.applyScaleRotation(targetWidth, targetHeight, 0);
                    }
                    if (player != null) {
                        // Restores the window and position saved by releasePlayer; on first
                        // creation both are 0. It runs on every size change.
                        player.seekTo(playerWindowIndex, playerPosition);
                    }
                }
            });
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        // Playback ended
                        case Player.STATE_ENDED: {
                            // The end of the reference video ends the take: the recorder stops
                            // without changing the flag, and then the speed-up starts.
                            if (recording) {
                                stopRecording(true);
                                startSpeedUp();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Logger.warn("onPlayerError " + error);
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    // The warning fires for any speed other than the three supported rates.
                    if (playbackParameters.speed != PlaybackSpeed.PLAYBACK_SPEED_NORMAL.getRate()
                            && playbackParameters.speed != PlaybackSpeed.PLAYBACK_SPEED_SLOW.getRate()
                            && playbackParameters.speed != PlaybackSpeed.PLAYBACK_SPEED_EPIC.getRate()) {
                        Logger.warn("onPlaybackParametersChanged got an unexceptional change!");
                    }
                }
            });
        }

        // File URIs are read from disk, http and https URIs over the web, and any other scheme,
        // such as content, through the default data source.
        Uri playerUri = TextUtils.isEmpty(videoUri) ? null : Uri.parse(videoUri);
        MediaSource source = null;
        if (playerUri == null) {
            DefaultDataSourceFactory rawFileDS = new DefaultDataSourceFactory(getActivity(), "tiptap");
            source = new ExtractorMediaSource.Factory(rawFileDS).createMediaSource(
                    Uri.parse(MediaFiles.getSampleVideoFile(getContext()).getAbsolutePath()));
        } else if ("file".equals(playerUri.getScheme())) {
            source = new ExtractorMediaSource.Factory(new FileDataSourceFactory())
                    .createMediaSource(playerUri);
        } else if ("http".equals(playerUri.getScheme()) || "https".equals(playerUri.getScheme())) {
            DefaultHttpDataSourceFactory httpDS = new DefaultHttpDataSourceFactory("tiptap");
            source = new ExtractorMediaSource.Factory(httpDS)
                    .createMediaSource(playerUri);
        } else {
            source = new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(getActivity(), "tiptap"))
                    .createMediaSource(playerUri);
        }
        // The arguments reset the position and keep the state, so playback starts from the
        // beginning; the saved position is applied later in onVideoSizeChanged.
        player.prepare(source, true, false);
    }

    private void releasePlayer() {
        if (player != null) {
            // The position and window are saved before release, and the player is set to null so
            // initPlayer builds a new one.
            playerPosition = player.getCurrentPosition();
            playerWindowIndex = player.getCurrentWindowIndex();
            player.release();
            player = null;
        }
    }

    private void updatePlaybackSpeed() {
        if (player != null) {
            PlaybackParameters oldParameters = player.getPlaybackParameters();
            // Only the speed changes; the current pitch is carried over.
            PlaybackParameters newParameters = new PlaybackParameters(playbackSpeed.getRate(), oldParameters.pitch);
            player.setPlaybackParameters(newParameters);
        }
    }

    /**
     * Prepares the media recorder.
     *
     * @return true if successful.
     */
    /*package*/ final boolean prepareMediaRecorder() {
        // The calls follow the order MediaRecorder requires: the unlocked camera and source first,
        // then the output format, and then size, encoder and bitrate before prepare.
        mediaRecorder = new MediaRecorder();

        final Camera.Parameters parameters = cameraManager.getParameters();
        cameraManager.getCamera().unlock();
        mediaRecorder.setCamera(cameraManager.getCamera());

        // Step 2: Set sources

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // This list is computed but the size actually used comes from getRecordSize based on the
        // preview size.
        List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
        if (supportedVideoSizes == null) {
            // Fallback to camera preview size if there isn't any video size supported
            supportedVideoSizes = parameters.getSupportedPreviewSizes();
        }
        Camera.Size videoSize = cameraManager.getRecordSize(
                getContext(),
                parameters.getPreviewSize().width,
                parameters.getPreviewSize().height);
        // The size comes from getRecordSize for the current preview size.
        mediaRecorder.setVideoSize(videoSize.width, videoSize.height);

        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        List<int[]> videoFrameRates = parameters.getSupportedPreviewFpsRange();
        // The last range in the list is taken as the highest one. A maximum of 60000, which is 60
        // fps, exceeds the cap and is replaced by 30000. A value of 0 or less is replaced too.
        int[] videoMaxFrameRate = videoFrameRates.get(videoFrameRates.size() - 1);
        if (videoMaxFrameRate[1] <= 0 || videoMaxFrameRate[1] / 1000 > MAX_FRAME_RATE) {
            videoMaxFrameRate[1] = MAX_FRAME_RATE * 1000;
        }

        // The bitrate is fps times pixels: 30 fps at 1280x720 gives 30 * 921600 = 27648000 bits
        // per second.
        mediaRecorder.setVideoEncodingBitRate(videoMaxFrameRate[1] / 1000 * videoSize.width * videoSize.height);

        // Step 5: Set the output file
        File outputFile = MediaFiles.getRecordedVideoFile(getContext());
        // With no file returned, no output path is set.
        if (outputFile != null) {
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
        }

        // Step 6: Set preview surface
        recorderPreviewSurface = new Surface(cameraPreview.getSurfaceTexture());
        // The recorder draws its preview into the same texture the camera preview uses.
        mediaRecorder.setPreviewDisplay(recorderPreviewSurface);

        // The orientation hint comes from the camera manager, so the file records the rotation of
        // the camera frames.
        if (mediaRecorder != null && cameraManager != null) {
            // Apply orientation

            mediaRecorder.setOrientationHint(cameraManager.getOrientation());
        }

        // Step 7: prepare for recording
        boolean done;
        // On either failure the recorder is released, which also relocks the camera, and false is
        // returned.
        try {
            mediaRecorder.prepare();
            done = true;
        } catch (IllegalStateException e) {
            Logger.warn("IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            done = false;
        } catch (IOException e) {
            Logger.warn("IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            done = false;
        }
        return done;
    }

    /**
     * Does nothing without a recorder. Otherwise it resets and releases it, frees the preview
     * surface, and relocks the camera that prepareMediaRecorder unlocked, so the camera manager
     * can use it again.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (recorderPreviewSurface != null) {
                recorderPreviewSurface.release();
                recorderPreviewSurface = null;
            }
            if (cameraManager != null && cameraManager.getCamera() != null) {
                cameraManager.getCamera().lock();
            }
        }
    }

    /*package*/ final void startSpeedUp() {
        // Two guards keep a second request out: the speedingUp flag, and a task that is still
        // running.
        if (speedingUp) {
            Logger.verbose("avoid duplicate speedup");
            return;
        }
        if (ffmpegTask == null) {
            ffmpegTask = new FFmpegManager();
        }
        if (ffmpegTask.isRunning()) {
            Logger.verbose("avoid speedup with service running");
            return;
        }
        // Both views switch to processing before the request is issued.
        applyPlayerState(RecordState.PROCESSING);
        applyPreviewState(RecordState.PROCESSING);

        final File outputDir = getContext().getFilesDir();
        File mainVideo;
        // The main video is chosen the same way as in the RECORDING state: the sample video when
        // no URI was given, otherwise the URI's path.
        if (TextUtils.isEmpty(videoUri)) {
            MediaFiles.prepareSampleVideo(getContext());
            mainVideo = MediaFiles.getSampleVideoFile(getContext());
        } else {
            final String videoPath = Uri.parse(videoUri).getPath();
            mainVideo = new File(videoPath);
        }
        if (outputDir != null) {
            // speedingUp is set only when a request is actually sent; onError clears it again.
            speedingUp = true;
            ffmpegTask.speedUp(getContext(), MediaFiles.getRecordedVideoFile(getContext())
                    .getAbsolutePath(), mainVideo.getAbsolutePath(), playbackSpeed.getRate(),
                    0, ffmpegListener);
        }
    }
}
