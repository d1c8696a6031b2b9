/*
 * Receives FFmpeg events for ResultActivity and writes into its fields directly. onFinish stores
 * the output path, starts saveResult, records the processing time and, while the edit fragment is
 * attached, sends an export event. onProgress mirrors the percentage into the progress bar and
 * text, and onError restores the edit view.
 */
package com.elmevia.activity;

import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.baselib.ffmpeg.FFmpegCallback;
import com.elmevia.baselib.launch.Logger;
import com.elmevia.stats.event.AnalyticsExportEvent;

import java.io.File;
import java.util.concurrent.TimeUnit;

final class ResultFFmpegCallback implements FFmpegCallback {
    final ResultActivity activity;

    ResultFFmpegCallback(ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onFinish(final Message msg) {
        final Bundle data = msg.getData();
        // Must be set before saveResult, which copies from targetFilePath; the path comes from the
        // message data key save_file_path.
        activity.targetFilePath = data.getString("save_file_path");
        Logger.verbose("FFmpeg onComplete, mTargetFile:" + activity.targetFilePath);
        final File targetFile = new File(activity.targetFilePath);
        // Measured on the merged output, in whole seconds.
        final int durationSeconds = activity.getVideoDurationSeconds(targetFile);

        activity.saveResult();

        /* Log processing time */

        AnalyticsHelper.load();
        // startTimeMillis is set by ResultRecordingListener when the result's recording starts.
        int processingTimeSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(
            System.currentTimeMillis() - activity.startTimeMillis);

        AnalyticsHelper.load();
        // Stored here and read back below for the export event.
        AnalyticsHelper.putInt("work_processing_time", processingTimeSeconds);

        /* Log processed movie */
        if (activity.editFragment != null) {
            // Skipped while paused, when editFragment is null, because the filter id comes from
            // the fragment.
            AnalyticsHelper.load();
            // Size in whole kilobytes, truncated: 1,536,500 bytes gives 1500.
            int targetFileSizeKb = (int) (org.apache.commons.io.FileUtils.sizeOf(targetFile) / 1024L);
            AnalyticsHelper.load();
            AnalyticsHelper.load();
            new AnalyticsExportEvent().setUserId(AnalyticsHelper.getUserId()).setSource(
                !activity.onWifi ? (byte) 3 : activity
                    .uploadEnabled ? (byte) 1 : (byte) 2).setDuration(
                durationSeconds).setFileName(activity.uploadFileName).setSizeKb(targetFileSizeKb).setProcessingTime(
                AnalyticsHelper.getInt("work_processing_time", 0)).setFilterType(
                (byte) (activity.editFragment.getFilter().getID() + 1)).send();
        }
    }

    @Override
    public final void onProgress(int value) {
        Logger.verbose("FFmpeg onUpdate, progress:" + value);
        // Values above 100 show as 99, while 100 itself passes through, so 130 shows as 99.
        if (value > 100) {
            value = 99;
        }
        activity.progressBar.setProgress(value);
        activity.progressText.setText(String.valueOf(value));
    }

    @Override
    public final void onError(String error) {
        // The edit controls come back, so the user can save again, and a toast says the video
        // could not be made. Some errors arrive on the thread that started the run.
        Logger.verbose("FFmpeg onError, error:" + error);
        activity.runOnUiThread(() -> {
            activity.resetToEditView();
            Toast.makeText(activity, R.string.video_processing_error, Toast.LENGTH_SHORT).show();
        });
    }
}
