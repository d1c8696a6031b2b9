package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer 2's MediaSource: where the stand-in player reads the media from.
 */
public interface MediaSource {
    Uri getUri();
}
