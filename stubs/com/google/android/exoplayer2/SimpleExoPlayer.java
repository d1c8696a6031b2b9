/*
 * Plays one MediaSource's URI through android.media.MediaPlayer: prepare builds a new MediaPlayer,
 * whose prepared, size, info, completion and error callbacks drive the playback state and
 * listeners, while setPlayWhenReady, seekTo and setPlaybackParameters reach the MediaPlayer only
 * once it is prepared and otherwise keep their values for the prepared callback.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (ExoPlayer is not served by any registry): the members
 * the recorder calls. Playback of the source's file or http URI is handed to android.media.MediaPlayer
 * on the texture view's surface; the video size, the playback state (ended included) and the
 * playback parameters are reported to the listeners added.
 */
public class SimpleExoPlayer implements Player {
    private final Context context;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private TextureView textureView;
    private Surface surface;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void setVideoTextureView(TextureView view) {
        textureView = view;
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                setSurface(new Surface(texture));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        if (view.getSurfaceTexture() != null) {
            setSurface(new Surface(view.getSurfaceTexture()));
        }
    }

    private void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        releaseMediaPlayer();
        if (resetPosition) {
            positionMs = 0;
        }
        if (source == null) {
            return;
        }
        Uri uri = source.getUri();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.setLooping(repeatMode != REPEAT_MODE_OFF);
            if (positionMs > 0) {
                mp.seekTo((int) positionMs);
            }
            setPlaybackState(STATE_READY);
            updatePlayback();
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            for (VideoListener listener : videoListeners) {
                // Rotation is always 0 and the pixel ratio always 1 here, unlike ExoPlayer, which
                // reports those of the video's format.
                listener.onVideoSizeChanged(width, height, 0, 1f);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                for (VideoListener listener : videoListeners) {
                    listener.onRenderedFirstFrame();
                }
            }
            return false;
        });
        player.setOnCompletionListener(mp -> setPlaybackState(STATE_ENDED));
        player.setOnErrorListener((mp, what, extra) -> {
            reportError("MediaPlayer error " + what + ", " + extra);
            return true;
        });
        if (surface != null) {
            player.setSurface(surface);
        }
        try {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                player.setDataSource(uri.getPath());
            } else {
                player.setDataSource(context, uri);
            }
            setPlaybackState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            reportError(e.toString());
        }
    }

    private void reportError(String message) {
        prepared = false;
        setPlaybackState(STATE_IDLE);
        ExoPlaybackException error = new ExoPlaybackException(message);
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Starts or pauses the MediaPlayer to match playWhenReady, at the current speed. */
    private void updatePlayback() {
        if (!prepared || playbackState == STATE_ENDED) {
            return;
        }
        if (playWhenReady) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            // Below API 23 speed and pitch are never applied, unlike ExoPlayer, which changes them
            // on every API level.
            if (Build.VERSION.SDK_INT >= 23) {
                mediaPlayer.setPlaybackParams(new PlaybackParams()
                        .setSpeed(playbackParameters.speed).setPitch(playbackParameters.pitch));
            }
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            updatePlayback();
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(repeatMode != REPEAT_MODE_OFF);
        }
    }

    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    /** One window per source here, so the window index is always 0. */
    public void seekTo(int windowIndex, long positionMs) {
        // The window index argument is ignored, unlike ExoPlayer, which seeks within the given
        // window.
        this.positionMs = positionMs;
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
            if (playbackState == STATE_ENDED) {
                setPlaybackState(STATE_READY);
            }
            updatePlayback();
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : positionMs;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
        if (prepared && mediaPlayer.isPlaying()) {
            updatePlayback();
        }
        for (EventListener listener : listeners) {
            listener.onPlaybackParametersChanged(this.playbackParameters);
        }
    }

    public void release() {
        releaseMediaPlayer();
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        listeners.clear();
        videoListeners.clear();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playbackState = STATE_IDLE;
    }
}
