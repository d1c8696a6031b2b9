/*
 * Gson wrapper whose data field carries the video list, with static helpers that write raw text to
 * one fixed file in the app data directory and read it back later.
 */
package com.elmevia.videolist;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import cmcm.infoc.util.FileUtils;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;

public final class WorkProject {
    private static final String CACHE_FILE_NAME = "video_list_cache_file";

    @SerializedName("data")
    public VideoListResponse response;

    /**
     * Returns null when the context is null, the file does not exist or reading throws an
     * IOException.
     */
    public static String loadCache(Context context) {
        String result = null;
        if (context != null) {
            File file = new File(ContextCompat.getDataDir(context), CACHE_FILE_NAME);
            if (file.exists()) {
                try {
                    result = FileUtils.readFile(file);
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Overwrites the whole file as UTF-8; a null context or an IOException is ignored and nothing
     * is reported.
     */
    public static void saveCache(Context context, String data) {
        if (context != null) {
            File file = new File(ContextCompat.getDataDir(context), CACHE_FILE_NAME);
            try {
                org.apache.commons.io.FileUtils.writeStringToFile(file, data, "UTF-8");
            } catch (IOException e) {
            }
        }
    }
}
