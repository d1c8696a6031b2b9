package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's ExtractorMediaSource: a media file (local path or http URI) that
 * MediaPlayer reads and demuxes itself.
 */
public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public static final class Factory {
        /**
         * This stub ignores the data source factory; ExoPlayer reads the media through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
