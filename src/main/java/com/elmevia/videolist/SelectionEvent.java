/*
 * Gson model of one video-list entry: id, thumbnail and video path come from JSON, while
 * downloading and cached are local flags, and getVideoFile names the local copy of the video.
 */
package com.elmevia.videolist;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.elmevia.baselib.common.AppContext;

import java.io.File;

public final class SelectionEvent {

    @SerializedName("id")
    public int id;

    @SerializedName("thumbnail")
    public String thumbnail;

    public boolean downloading;

    public boolean cached;

    @SerializedName("video_path")
    public String videoPath;

    public SelectionEvent() {
        Context appContext = AppContext.getContext();

        // Gson fills the id only after this runs, so MoreFragment checks it again once parsed.
        cached = getVideoFile(appContext).exists();
    }

    public final File getVideoFile(Context context) {
        File file = new File(ContextCompat.getDataDir(context), "video_wall");
        try {
            org.apache.commons.io.FileUtils.forceMkdir(file);
        } catch (Exception e) {
            //ignore exception
        }
        // Folder creation errors are ignored and the path is returned anyway; for example, id 12
        // gives video_wall/12_video.mp4 under the app data directory.
        return new File(file, id + "_video.mp4");
    }
}
