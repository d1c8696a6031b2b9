/*
 * Startup screen that, off the main thread, makes sure the main video is in place and refreshes a
 * blurred still of it, then opens MainActivity, adding TutorialActivity on first launch.
 * resolveVideoFile picks the video. With no cloud video URL, it clears the stored video URL and
 * falls back to the sample. Otherwise it moves a waiting tmp video into place and starts a
 * download over Wi-Fi when the URL changed. It sets videoUpdated, which makes onCreate rebuild the
 * blur even when one is stored, saved as blur.jpg under main_page_blur_image.
 */
package com.elmevia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.WindowManager;

import com.elmevia.config.CloudConfig;
import com.elmevia.baselib.launch.ActivityLaunchUtils;
import com.elmevia.baselib.launch.BitmapUtils;
import com.elmevia.baselib.launch.Logger;
import com.elmevia.baselib.launch.MediaFiles;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.common.AppContext;
import com.elmevia.service.BackgroundService;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SplashActivity extends Activity {
    /**
     * Set by resolveVideoFile when the stored video URL or the main video file changed; onCreate
     * reads it right after to decide on a new blur.
     */
    private boolean videoUpdated = false;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The work runs on an io thread; without observeOn, the launch code in subscribe runs on
        // that thread too.
        Completable.create(emitter -> {
            final boolean sampleCopied = MediaFiles.prepareSampleVideo(this);
            final File videoFile = resolveVideoFile();
            AnalyticsHelper.load();
            // A new blur is made when none is stored, when prepareSampleVideo returned true, or
            // when resolveVideoFile changed the video.
            if (TextUtils.isEmpty(AnalyticsHelper.getBlurImage()) || sampleCopied || videoUpdated) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    final Bitmap bmp;
                    try {
                        retriever.setDataSource(videoFile.getPath());
                        bmp = retriever.getFrameAtTime();
                    } finally {
                        // Released before blurring, also when the file cannot be read. The frame
                        // bitmap stays usable after release.
                        retriever.release();
                    }
                    // A null frame writes nothing and leaves the stored blur path as it was.
                    if (bmp != null) {
                        final Bitmap blurBmp = BitmapUtils.blur(bmp);
                        // Only the source frame is recycled here; the blurred bitmap is just
                        // written out.
                        BitmapUtils.recycleBitmap(bmp);
                        final File outputFile = new File(ContextCompat.getDataDir(
                                AppContext.getContext()), "blur.jpg");
                        final FileOutputStream outputStream = new FileOutputStream(outputFile);
                        final BufferedOutputStream buffer = new BufferedOutputStream(outputStream);
                        try {
                            // Writes JPEG at quality 100; the stream is closed even if compress
                            // fails.
                            blurBmp.compress(Bitmap.CompressFormat.JPEG, 100, buffer);
                        } finally {
                            buffer.close();
                        }
                        AnalyticsHelper.load();
                        AnalyticsHelper.load();
                        AnalyticsHelper.putString("main_page_blur_image",
                                outputFile.getPath());
                    }
                } catch (final Exception e) {
                    /* NOP "try it" */
                }
            }
            // Also reached when blurring failed, since that work's exceptions are caught above.
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).subscribe(() -> {
                    final Intent mainActivityIntent = new Intent(AppContext.getContext(), MainActivity.class);
                    mainActivityIntent.setAction(getIntent().getAction());

                    AnalyticsHelper.load();
                    AnalyticsHelper.load();
                    // Defaults to true, so the tutorial follows the first splash; the flag is
                    // cleared before the launch.
                    if (AnalyticsHelper.getBoolean("is_first_launch", true)) {
                        AnalyticsHelper.load();
                        AnalyticsHelper.load();
                        AnalyticsHelper.putBoolean("is_first_launch", false);
                        final Intent tutorialIntent = new Intent();
                        tutorialIntent.setClassName(this.getPackageName(), TutorialActivity.class.getName());
                        tutorialIntent.putExtra("extra_from_splash", true);
                        // Started as one stack with the tutorial on top of MainActivity, marked as
                        // coming from the splash.
                        ActivityLaunchUtils.tryStartActivities(this, new Intent[]{mainActivityIntent, tutorialIntent});
                    } else {
                        ActivityLaunchUtils.tryStartActivity(this, mainActivityIntent);
                    }
                    // Finished after the launch, so the splash is not left in the back stack.
                    finish();
                }

        );
    }

    private File resolveVideoFile() {
        File videoFile;
        // Without a cloud video URL, the sample video is used and any main video file is deleted.
        if (TextUtils.isEmpty(CloudConfig.getVideoUrl())) {
            /* Ensure videoUrl is not present */
            Logger.verbose("no cloudconfig, using default video");

            AnalyticsHelper.load();
            // Only when a last video URL is stored are the video URL cleared and videoUpdated set.
            if (!TextUtils.isEmpty(AnalyticsHelper.getLastVideoUrl())) {
                AnalyticsHelper.load();
                AnalyticsHelper.setVideoUrl("");
                videoUpdated = true;
            }
            final File currentVideoFile = MediaFiles.getMainDefaultFile(this);
            if (currentVideoFile != null && currentVideoFile.exists()) {
                currentVideoFile.delete();
            }
            videoFile = MediaFiles.getSampleFile(this);
        } else {
            /* A cloud video is configured: move a downloaded tmp video into place */
            final File tmpVideoFile = MediaFiles.getTmpDefaultFile(this);
            // When no tmp file exists, nothing moves and the current main file stays.
            if (tmpVideoFile != null && tmpVideoFile.exists()) {
                try {
                    Logger.verbose("find tmp video, move to default location");
                    final File currentVideoFile = MediaFiles.getMainDefaultFile(this);
                    // The old main file is deleted first because commons-io moveFile refuses an
                    // existing destination.
                    if (currentVideoFile != null && currentVideoFile.exists()) {
                        currentVideoFile.delete();
                    }
                    FileUtils.moveFile(tmpVideoFile, currentVideoFile);
                    /* Done moving, delete tmp video and store the tmp video url as the current one */
                    tmpVideoFile.delete();
                    AnalyticsHelper.load();
                    AnalyticsHelper.load();
                    AnalyticsHelper.load();
                    // After the move, the URL saved as tmp_video_url becomes the video URL and the
                    // last video URL is cleared.
                    AnalyticsHelper.setVideoUrl(
                            AnalyticsHelper.getString("tmp_video_url", ""));
                    AnalyticsHelper.load();
                    AnalyticsHelper.setLastVideoUrl("");
                    videoUpdated = true;
                } catch (final IOException ioe) {
                    // A failed move is only logged; videoUpdated stays false and startup
                    // continues.
                    Logger.verbose(ioe.toString());
                }
            }
            /* Download the configured video if it differs from the stored one */
            final String cloudVideoUrl = CloudConfig.getVideoUrl();
            AnalyticsHelper.load();
            // A download starts only when the cloud URL differs from the stored last video URL and
            // the device is on Wi-Fi; otherwise nothing is fetched.
            if (!cloudVideoUrl.equals(AnalyticsHelper.getLastVideoUrl())) {
                /* check for possible download avenue */
                final ConnectivityManager connectivityManager = ConnectivityManager.class.cast(
                        this.getSystemService(Context.CONNECTIVITY_SERVICE));
                final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                final boolean onWifi = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                if (onWifi) {
                    Logger.verbose("start download cloudconfig video");
                    BackgroundService.startDownload(
                            AppContext.getContext());
                }
            }
            videoFile = MediaFiles.getMainOrSampleFile(this);
        }
        return videoFile;
    }
 

}
