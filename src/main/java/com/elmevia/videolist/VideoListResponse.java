/*
 * Gson model for the video entries under the JSON key packages.
 */
package com.elmevia.videolist;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class VideoListResponse {
    @SerializedName("packages")
    public List<SelectionEvent> packages;
}
