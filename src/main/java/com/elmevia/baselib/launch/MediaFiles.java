package com.elmevia.baselib.launch;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.elmevia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps its video files, the sample video it ships, and video metadata.
 */
public final class MediaFiles {
    private MediaFiles() {
    }

    public static File getSampleFile(Context context) {
        return new File(context.getFilesDir(), "sample_video.mp4");
    }

    /** The video the home page shows and a recording reacts to when none was chosen. */
    public static File getSampleVideoFile(Context context) {
        return getMainOrSampleFile(context);
    }

    /** The cloud video once it is in place. */
    public static File getMainDefaultFile(Context context) {
        return new File(context.getFilesDir(), "main_video.mp4");
    }

    /** Where the cloud video is downloaded before the next launch moves it in place. */
    public static File getTmpDefaultFile(Context context) {
        return new File(context.getFilesDir(), "main_video.tmp");
    }

    public static File getMainOrSampleFile(Context context) {
        File main = getMainDefaultFile(context);
        // Falls back to the shipped sample until the cloud video is in place. The sample exists
        // only after prepareSampleVideo has copied it.
        return main.exists() ? main : getSampleFile(context);
    }

    /** What the camera records into. */
    public static File getRecordedVideoFile(Context context) {
        return new File(context.getFilesDir(), "recorded_video.mp4");
    }

    /** The blurred thumbnail of the last recording. */
    public static File getIntermediateFile(Context context) {
        return new File(context.getFilesDir(), "intermediate.jpg");
    }

    /** Copies the shipped sample video into place; true when it was copied now. */
    public static boolean prepareSampleVideo(Context context) {
        File sample = getSampleFile(context);
        // An existing sample is never copied again. False therefore also means it was already in
        // place, not only that the copy failed.
        if (sample.exists()) {
            return false;
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.sample_video)) {
            return writeStreamToFile(in, sample);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeStreamToFile(InputStream in, File file) {
        // Written to a .part file and renamed at the end, so the target never holds a half-written
        // copy. A failed write deletes the part file.
        File tmp = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }

    /** The video's duration in milliseconds, 0 when it can't be read. */
    public static long getVideoDuration(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A missing or unreadable file throws a RuntimeException here, which returns 0.
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration key gives 0. A value that is not a number throws
            // NumberFormatException, which is caught below and also gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // A failed release is ignored, since the result is already decided.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing left to free
            }
        }
    }
}
