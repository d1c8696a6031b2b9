/*
 * Shows a finished recording with its filter pager, starts processing from the play button, and
 * handles the retake, home, legal and upload choices. start launches it with temporary video and
 * sound paths; onCreate reads them, wires the views, and reads the upload choice and Wi-Fi state.
 * Each onResume adds a fresh VideoSingleEditFragment built from buildFragmentArgs and each onPause
 * removes it, so editFragment is null while paused. startProcessing hands the video and sound to
 * FFmpegManager, whose callback stores targetFilePath and calls saveResult to copy the output into
 * a public movies folder. onDestroy deletes the temporary files and any output that was not saved.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevia.config.FeatureFlags;
import com.elmevia.baselib.files.FileUtils;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.ffmpeg.FFmpegCallback;
import com.elmevia.baselib.ffmpeg.FFmpegManager;
import com.elmevia.baselib.launch.ActivityLaunchUtils;
import com.elmevia.baselib.launch.Logger;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.baselib.launch.ScreenUtils;
import com.elmevia.stats.event.AnalyticsResultEvent;
import com.elmevia.filterpager.FilterPagerAdapter;
import com.elmevia.fragment.VideoSingleEditFragment;
import com.elmevia.service.BackgroundService;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class ResultActivity extends AbsActivity implements View.OnClickListener {
    /**
     * Start of the current processing run, read by ResultFFmpegCallback to work out the time it
     * stores as work_processing_time.
     */
    long startTimeMillis;
    ProgressBar progressBar;
    TextView progressText;
    VideoSingleEditFragment editFragment;
    ViewPager pager;
    FFmpegManager ffmpegProcessor;
    /**
     * Output of the FFmpeg merge, set by ResultFFmpegCallback.onFinish before it calls saveResult;
     * it is null until then, and onDestroy deletes it unless a save started.
     */
    String targetFilePath;
    /**
     * Temporary sound track from the start intent; it is passed to the merge and to the fragment,
     * and deleted in onDestroy.
     */
    String tmpSoundFilePath;
    /**
     * Name used for the backend upload and in the export event; it is made once per onCreate and
     * does not depend on the saved copy's name.
     */
    String uploadFileName;
    /**
     * Wi-Fi state, taken once in onCreate and not refreshed; it decides whether the upload row
     * shows, whether a save uploads, and the analytics mode.
     */
    boolean onWifi;
    boolean uploadEnabled;
    /**
     * Set when the save task starts, before the copy is tried, so from then on onDestroy keeps
     * targetFilePath.
     */
    private boolean saved = false;
    private String tmpVideoFilePath;
    private String sourceSoundVideoPath;
    private String recordingPath;
    private LinearLayout progressLayout;
    private LinearLayout editLayout;
    private ResultRecordingListener editCallback;
    private View processingView;
    /**
     * Refers to this activity from the end of onCreate until onDestroy; the save task uses it as
     * the context for the upload and the media scan.
     */
    private ResultActivity activeInstance;
    private View previewContainer;
    private ImageView previewImage;
    private Button homeButton;
    private Button retakeButton;
    private ImageButton playButton;
    private View uploadContainer;
    private TextView legalLinkView;
    private View uploadToggle;
    private ImageView uploadToggleIcon;
    /**
     * Drives the filter pager; it is suspended while processing runs and is given the current edit
     * fragment, or null while paused.
     */
    private FilterPagerAdapter pageController;
    FFmpegCallback ffmpegCallback = new ResultFFmpegCallback(this);

    /* Shows the finished state, copies the result into the movies folder and then resets the view */
    void saveResult() {
        // This step is pinned to the main thread because it changes view visibility.
        Completable showProgressTask = Completable.fromRunnable(() -> {
            editLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }).subscribeOn(AndroidSchedulers.mainThread());
        CompletableSource saveTask = observer -> {
            saved = true;
            File sourceFile = new File(targetFilePath);
            // The copy is named with a fixed prefix, the current epoch milliseconds, and .mp4.
            String videoName = "tiptap_" + Calendar.getInstance().getTimeInMillis();
            AnalyticsHelper.load();
            AnalyticsHelper.load();
            // A stored result_save_path overrides the default folder under the public Movies
            // directory; the folder is created on first use.
            String tipTapFolder = AnalyticsHelper.getString("result_save_path",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/TipTap");
            if (!new File(tipTapFolder).exists()) {
                FileUtils.createDirectory(tipTapFolder);
            }
            File copyFile = new File(tipTapFolder, videoName + ".mp4");
            FileUtils.registerFile(copyFile.getPath());
            try {
                // A failed copy ends the save as failed, so nothing is uploaded or scanned.
                org.apache.commons.io.FileUtils.copyFile(sourceFile, copyFile);
            } catch (IOException e) {
                Logger.verbose("IOException at copyFile:" + e);
                observer.onError(e);
                return;
            }

            // Uploads only when the toggle is on and onWifi was true at onCreate; the copy is
            // uploaded under uploadFileName, not under its local name.
            if (uploadEnabled && onWifi) {
                BackgroundService.startUpload(activeInstance, copyFile.getAbsolutePath(), uploadFileName);
            }

            /* Inform the Android media service that there is a new file */

            MediaScannerConnection.scanFile(activeInstance, new String[]{copyFile.getAbsolutePath()},
                new String[]{"video/mp4"}, MediaScanListener.LISTENER);
            observer.onComplete();
        };
        // The outer subscribeOn(Schedulers.io()) schedules the chain's subscription, while the
        // first step still switches to the main thread.
        Completable saveChain = showProgressTask.andThen(saveTask).subscribeOn(Schedulers.io());
        // Delays completion by 2000 ms before returning to the edit view on the main thread. The
        // progress screen therefore stays visible for at least that long after the save. A failed
        // save returns at once and says so.
        saveChain.delay(2000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> resetToEditView(), e -> {
                resetToEditView();
                Toast.makeText(this, R.string.result_save_error, Toast.LENGTH_SHORT).show();
            });
    }

    /* Runs FFmpeg on the given video together with the recorded sound */
    void startProcessing(String videoPath) {
        // Merges videoPath with the temporary sound; progress, the output path and errors come
        // back through ffmpegCallback.
        ffmpegProcessor.mergeAudio(this, videoPath, tmpSoundFilePath, ffmpegCallback);
    }

    /**
     * Launches this screen with the three paths as extras; sourceSoundVideo may be null or empty,
     * in which case retake opens the recorder without a source.
     */
    public static void start(Context context, String tmpVideoFile, String tmpSoundFile, String sourceSoundVideo) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), ResultActivity.class.getName());
        intent.putExtra("tmp_video_file_path", tmpVideoFile);
        intent.putExtra("tmp_sound_file_path", tmpSoundFile);
        intent.putExtra("source_sound_video", sourceSoundVideo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityLaunchUtils.tryStartActivity(context, intent);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultpage);

        // A new instance has both paths null, so they are read from the extras that start put in
        // the intent.
        if (TextUtils.isEmpty(tmpVideoFilePath) || TextUtils.isEmpty(tmpSoundFilePath)) {
            final Intent intent = getIntent();
            tmpVideoFilePath = intent.getStringExtra("tmp_video_file_path");
            tmpSoundFilePath = intent.getStringExtra("tmp_sound_file_path");
            sourceSoundVideoPath = intent.getStringExtra("source_sound_video");
        }

        previewImage = (ImageView) findViewById(R.id.main_preview);

        AnalyticsHelper.load();
        AnalyticsHelper.load();
        // An optional still from preferences is shown in the preview; an empty value leaves the
        // image unset.
        String previewImagePath = AnalyticsHelper.getString("result_page_preload_image", "");
        if (!TextUtils.isEmpty(previewImagePath)) {
            previewImage.setImageURI(Uri.fromFile(new File(previewImagePath)));
        }
        processingView = findViewById(R.id.result_processing_layout);
        editLayout = (LinearLayout) findViewById(R.id.layout_edit);
        progressLayout = (LinearLayout) findViewById(R.id.layout_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressText = (TextView) findViewById(R.id.progress_text);

        previewContainer = findViewById(R.id.main_preview_container);
        retakeButton = (Button) findViewById(R.id.button_retake);
        retakeButton.setOnClickListener(this);
        homeButton = (Button) findViewById(R.id.button_home);
        homeButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.button_play_original_clip);
        playButton.setOnClickListener(this);
        uploadContainer = findViewById(R.id.upload_container);
        // The user's last choice from the toggle below; until there is one, the feature flag (on
        // by default).
        uploadEnabled = AnalyticsHelper.getBoolean("upload_to_backend",
            FeatureFlags.getBoolean("result_page", "upload_to_our_backend", true));
        ConnectivityManager connectivityManager = ConnectivityManager.class.cast(
            getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only a Wi-Fi connection counts; no active network also means off Wi-Fi, so the upload
        // row is hidden.
        onWifi = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (onWifi) {
            uploadContainer.setVisibility(View.VISIBLE);
        } else {
            uploadContainer.setVisibility(View.GONE);
        }

        legalLinkView = (TextView) findViewById(R.id.legal_link);
        legalLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        legalLinkView.setOnClickListener(this);

        uploadToggle = findViewById(R.id.upload_toggle_container);
        uploadToggle.setOnClickListener(this);

        uploadToggleIcon = (ImageView) findViewById(R.id.upload_toggle_icon);
        uploadToggleIcon.setSelected(uploadEnabled);

        pager = (ViewPager) findViewById(R.id.filters_view);
        pageController = new FilterPagerAdapter(this);
        pageController.attachToPager(pager);
        pager.setVisibility(View.GONE);

        editCallback = new ResultRecordingListener(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        // The preview sits below the status bar; its bottom margin is set to the full screen
        // height from getScreenSize.
        previewParams.topMargin = ScreenUtils.getStatusBarHeight(this);
        previewParams.bottomMargin = ScreenUtils.getScreenSize(this).y;

        previewContainer.setLayoutParams(previewParams);

        // A random UUID without dashes gives 32 hex characters, so the name is 36 characters long
        // with .mp4.
        uploadFileName = UUID.randomUUID().toString().replace("-", "") + ".mp4";
        // Passed to the edit fragment as its result file path, inside the app's private files
        // directory.
        recordingPath = getBaseContext().getFilesDir() + "/recordingVideo.mp4";

        ffmpegProcessor = new FFmpegManager();

        AnalyticsHelper.load();
        // Type 1 is sent when the screen opens; the handlers below send 2 on retake, 3 on back, 4
        // on home, and 11 when processing starts.
        new AnalyticsResultEvent().setEventType((byte) 1).setUserId(AnalyticsHelper.getUserId())
            .send();
        activeInstance = this;
    }

    @Override
    protected final void onResume() {
        // A new edit fragment is added on every resume and removed on every pause, so none
        // outlives a pause.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        editFragment = new VideoSingleEditFragment();
        Bundle fragmentArgs = buildFragmentArgs();

        editFragment.setArguments(fragmentArgs);
        editFragment.setListener(editCallback);

        transaction.add(R.id.edit_fragment_container, editFragment);
        // commitAllowingStateLoss avoids an exception if the state was already saved, at the cost
        // of the change not being kept in that saved state.
        transaction.commitAllowingStateLoss();

        pageController.setFragment(editFragment);
        super.onResume();
    }

    @Override
    protected final void onPause() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The listener is detached before removal, so callbacks from the removed fragment do not
        // reach this activity.
        editFragment.setListener(null);
        transaction.remove(editFragment);
        transaction.commitAllowingStateLoss();

        // Null while paused; onClick and ResultFFmpegCallback check for null before using it.
        editFragment = null;
        pageController.setFragment(null);

        // Leaves any processing state, so a resumed screen starts with the edit controls.
        resetToEditView();
        super.onPause();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        /* Clean up the temporary sound and video files */
        File file = new File(tmpSoundFilePath);
        // Both temporary inputs are removed whether or not the result was saved.
        if (file.exists()) {
            boolean result = file.delete();
            Logger.verbose("delete mTmpSoundFile file : result = " + result);
        }
        file = new File(tmpVideoFilePath);
        if (file.exists()) {
            boolean result = file.delete();
            Logger.verbose("delete mTmpVideoFile file : result = " + result);
        }

        /* Remove the processed file unless it was saved */
        if (!saved && !TextUtils.isEmpty(targetFilePath)) {
            // targetFilePath is set only once FFmpeg has finished, so this runs only for a merge
            // whose result was never saved.
            file = new File(targetFilePath);
            if (file.exists()) {
                file.delete();
            }
        }

        activeInstance = null;
    }

    @Override
    public final void onBackPressed() {
        Logger.verbose("onBackPressed Called");
        new AnalyticsResultEvent().setEventType((byte) 3).send();
        // Back behaves like retake but sends event type 3 instead of 2.
        returnToRecorder();
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_play_original_clip:
                // While paused, editFragment is null and the click does nothing.
                if (editFragment != null) {
                    // Filter paging stays suspended until resetToEditView runs after a save, an
                    // error or a pause.
                    pageController.setSuspended(true);
                    progressBar.setProgress(1);
                    progressText.setText("1");
                    editLayout.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    processingView.setVisibility(View.VISIBLE);
                    previewContainer.setVisibility(View.GONE);
                    File file = new File(tmpVideoFilePath);
                    // Whole seconds of the temporary input clip, sent as the event value.
                    int totalTime = getVideoDurationSeconds(file);
                    // Mode 1 means Wi-Fi with upload on, 2 means Wi-Fi with upload off, and 3
                    // means off Wi-Fi. ResultFFmpegCallback uses the same mapping.
                    if (onWifi) {
                        byte mode =
                            !uploadEnabled ? (byte) 2 : (byte) 1;
                        AnalyticsHelper.load();
                        new AnalyticsResultEvent().setEventType((byte) 11).setMode(mode)
                            .setValue(totalTime).setUserId(AnalyticsHelper.getUserId()).send();
                    } else {
                        AnalyticsHelper.load();
                        new AnalyticsResultEvent().setEventType(
                            (byte) 11).setMode((byte) 3).setValue(
                            totalTime).setUserId(AnalyticsHelper.getUserId()).send();
                    }
                    AnalyticsHelper.load();
                    // The chosen filter's id is stored under a shared preference key before
                    // processing starts.
                    AnalyticsHelper.putInt("GLVideoSurfaceView.pref.key.stored_filter_type",
                        editFragment.getFilter().getID());

                    // Hands over to the fragment, whose listener is editCallback.
                    editFragment.prepareRecording();
                }
                break;
            case R.id.button_retake:
                new AnalyticsResultEvent().setEventType((byte) 2).send();
                returnToRecorder();
                break;
            case R.id.button_home:
                final Intent intent = new Intent();
                intent.setClassName(this.getPackageName(), MainActivity.class.getName());
                // CLEAR_TOP with NEW_TASK reuses a running MainActivity and finishes the
                // activities above it in its task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityLaunchUtils.tryStartActivity(this, intent);
                finish();
                // The event is sent before the process is killed right after finish.
                new AnalyticsResultEvent().setEventType((byte) 4).send();
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.legal_link:
                // Argument 2 is the same page that the settings legal link opens.
                LegalActivity.launch(this, 2);
                break;
            case R.id.upload_toggle_container: {
                // Takes effect right away for saves on this screen, because saveResult reads the
                // field.
                uploadEnabled = !uploadEnabled;
                AnalyticsHelper.load();
                AnalyticsHelper.load();
                // Kept for the next result screen, which reads it in onCreate.
                AnalyticsHelper.putBoolean("upload_to_backend", uploadEnabled);
                uploadToggleIcon.setSelected(uploadEnabled);
            }
            break;
            default:

                break;
        }
    }

    private void returnToRecorder() {
        // With a source sound video, the recorder reopens with it as a file Uri; otherwise the
        // no-argument start is used.
        if (TextUtils.isEmpty(sourceSoundVideoPath)) {
            VideoRecorderActivity.start(this);
        } else {
            VideoRecorderActivity.start(this, Uri.fromFile(new File(sourceSoundVideoPath)));
        }
        this.finish();
        // The process is killed right after finish, as with the home button.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    final int getVideoDurationSeconds(File targetFile) {
        // Divides the milliseconds from MediaFiles by 1000 and truncates, so 2999 ms gives 2.
        return (int) (MediaFiles.getVideoDuration(this, targetFile) / 1000L);
    }

    /**
     * Touches views, so the callers here reach it on the main thread: saveResult through
     * observeOn, the FFmpeg error through runOnUiThread, and onPause.
     */
    void resetToEditView() {
        processingView.setVisibility(View.GONE);
        previewContainer.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        pageController.setSuspended(false);
    }

    private Bundle buildFragmentArgs() {
        // The sound path is passed only if the file exists; otherwise the fragment gets null.
        File soundFile = new File(tmpSoundFilePath);
        Bundle bundle = new Bundle();
        bundle.putString("VideoSingleEditFragment.bundle.key.file_path", tmpVideoFilePath);
        bundle.putString("VideoSingleEditFragment.bundle.key.sound_file_path",
            soundFile.exists() ? tmpSoundFilePath : null);
        bundle.putString("VideoSingleEditFragment.bundle.key.result_file_path", recordingPath);
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(tmpVideoFilePath);
            Bitmap videoFrame = metadataRetriever.getFrameAtTime();
            metadataRetriever.release();
            float frameWidth = videoFrame.getWidth();
            float frameHeight = videoFrame.getHeight();

            float videoAspectRatio = frameWidth / frameHeight;
            float screenWidth = ScreenUtils.getScreenWidth(this);
            float screenHeight = ScreenUtils.getScreenHeight(this);
            float screenAspectRatio = screenWidth / screenHeight;
            float videoDisplayWidth;
            float videoDisplayHeight;
            // Fits the video to the screen while keeping its aspect ratio: a wider video takes the
            // screen width and a taller one the screen height. For a 1920x1080 frame on a
            // 1080x1920 screen, 1.78 > 0.56 gives 1080 by 607; a 720x1600 frame on that screen
            // gives 864 by 1920.
            if (videoAspectRatio > screenAspectRatio) {
                videoDisplayWidth = (int) screenWidth;
                videoDisplayHeight = (int) (frameHeight * screenWidth / frameWidth);
            } else {
                videoDisplayWidth = (int) (frameWidth * screenHeight / frameHeight);
                videoDisplayHeight = (int) screenHeight;
            }

            bundle.putInt("VideoSingleEditFragment.bundle.key.result_fragment_width", (int) videoDisplayWidth);
            bundle.putInt("VideoSingleEditFragment.bundle.key.result_fragment_height", (int) videoDisplayHeight);
        } catch (Exception e) {
            // do nothing
        }
        // If the frame cannot be read, the size keys are left out and only the paths are returned.
        return bundle;
    }
}
