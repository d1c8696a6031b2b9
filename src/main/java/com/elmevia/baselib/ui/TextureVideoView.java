package com.elmevia.baselib.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Helper class to {@link TextureView TextureView} that implements control like {@link android.widget.VideoView VideoView}
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener
{
    /**
     * The tag for this class.
     */
    private static final String TAG = TextureVideoView.class.getName();

    /**
     * The states of the player.
     */
    interface PlayerState
    {
        int UNINITIALIZED = 0;
        int PLAYING = 1;
        int PAUSED = 2;
        int ENDED = 3;
        int STOPPED = 4;
    }

    /**
     * The video player being hosted.
     */
    private MediaPlayer mediaPlayer;

    /**
     * The height of the video.
     */
    private float videoHeight;

    /**
     * The width of the video.
     */
    private float videoWidth;

    /**
     * The scaling type.
     */
    private ScaleType scaleType;

    /**
     * True if the surface is available.
     */
    private boolean surfaceAvailable;

    /**
     * The video listener.
     */
    private VideoListener listener;

    /**
     * The callback.
     */
    private ReadyCallback callback;

    /**
     * The state of the player.
     */
    private int state;

    /**
     * True if video is prepared.
     */
    private boolean prepared;

    /**
     * True if play is requested.
     */
    private boolean playRequested;

    /**
     * True if a data source has been set.
     */
    private boolean hasSource;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public TextureVideoView(Context context)
    {
        super(context);

        init();
    }

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attribute set.
     */
    public TextureVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    /**
     * Constructor.
     *
     * @param context  The context.
     * @param attrs    The attribute set.
     * @param defStyle The style definition.
     */
    public TextureVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Initializes the view.
     */
    private void init()
    {
        // The player is created here, so other methods can use mediaPlayer without a null check
        // until release() clears it.
        reset();

        setScaleType(ScaleType.CENTER_CROP);

        setSurfaceTextureListener(this);
    }

    /**
     * Sets the scaling type. Default is center crop.
     *
     * @param scaleType The scale type.
     */
    public void setScaleType(ScaleType scaleType)
    {
        this.scaleType = scaleType;
    }

    /**
     * Resets the state of the player.
     */
    private void reset()
    {
        // Create the media player if needed.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        else
            mediaPlayer.reset();

        // Cleared so a new source must finish preparing before start() can play it.
        prepared = false;
        playRequested = false;
        state = PlayerState.UNINITIALIZED;
    }

    /**
     * Set media file.
     *
     * @param filePath The path of the file.
     */
    public void setDataSource(String filePath)
    {
        // MediaPlayer only accepts a data source in its idle state, and reset() returns it there.
        reset();

        try {
            mediaPlayer.setDataSource(filePath);
            hasSource = true;
            prepare();
        }
        catch (IOException ex) {
            ex.getMessage();
        }
    }

    /**
     * Set media file.
     *
     * @param context The context.
     * @param path The URI.
     */
    public final void setDataSource(Context context, Uri path) {

        reset();

        try {
            mediaPlayer.setDataSource(context, path);
            hasSource = true;
            prepare();
        }
        catch (IOException ex) {
            ex.getMessage();
        }
    }

    /**
     * Set media file.
     *
     * @param assetFileDescriptor The asset file descriptor.
     */
    public void setDataSource(AssetFileDescriptor assetFileDescriptor)
    {
        reset();

        try {
            // Offset and length limit playback to this asset's slice of a file descriptor that may
            // cover a larger file.
            long offset = assetFileDescriptor.getStartOffset();
            long length = assetFileDescriptor.getLength();

            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), offset, length);

            hasSource = true;

            prepare();
        }
        catch (IOException ex) {
            ex.getMessage();
        }
    }

    /**
     * Prepares the player and registers the prepared listener.
     */
    private void prepare()
    {
        try {
            // prepare() is synchronous. If it throws, the exception is dropped, prepared stays
            // false, and start() only records the request.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
        }
        catch (Exception ex) {
        }
    }

    /**
     * Called when the player is prepared.
     */
    final void onPrepared()
    {
        prepared = true;

        // surfaceAvailable is never cleared in this class, so isAvailable() is only consulted
        // while the flag is still false.
        surfaceAvailable = (!surfaceAvailable) ? isAvailable() : surfaceAvailable;

        // Plays a request made before preparation finished, once a surface also exists.
        if (playRequested && surfaceAvailable)
            start();
    }

    /**
     * Plays the video.
     */
    public final void start()
    {
        // The play request is recorded even when not yet prepared or without a surface.
        // onPrepared() or onSurfaceTextureAvailable() retries it later.
        if (hasSource) {

            playRequested = true;

            if (prepared) {

                surfaceAvailable = (!surfaceAvailable) ? isAvailable() : surfaceAvailable;

                if (surfaceAvailable) {

                    if (state != PlayerState.PLAYING) {

                        if (state == PlayerState.PAUSED) {

                            state = PlayerState.PLAYING;

                            mediaPlayer.start();

                        }
                        else {

                            // After an end or a stop, playback restarts from position 0.
                            if (state == PlayerState.ENDED || state == PlayerState.STOPPED) {
                                state = PlayerState.PLAYING;
                                mediaPlayer.seekTo(0);
                                mediaPlayer.start();
                            }
                            else {

                                state = PlayerState.PLAYING;

                                mediaPlayer.start();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets whether the player is not playing.
     *
     * @return True if not playing.
     */
    public final boolean isPaused()
    {
        return state != PlayerState.PLAYING;
    }

    /**
     * Stops the player.
     */
    public final void stop()
    {
        // The state becomes STOPPED even if the player was not playing, so the next start()
        // rewinds to 0.
        if (state != PlayerState.STOPPED && state != PlayerState.ENDED) {

            state = PlayerState.STOPPED;

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                mediaPlayer.seekTo(0);
            }
        }
    }

    /**
     * Sets on loop if the media player.
     *
     * @param looping True will loop, false will play once.
     */
    public void setLooping(boolean looping)
    {
        mediaPlayer.setLooping(looping);
    }

    /**
     * Gets the duration of the media player.
     *
     * @return The duration.
     */
    public int getDuration()
    {
        return mediaPlayer.getDuration();
    }

    /**
     * Sets the listener.
     *
     * @param listener The listener.
     */
    public void setListener(VideoListener listener)
    {
        this.listener = listener;
    }

    /**
     * Called to signal that the surface is ready.
     *
     * @param surface The surface.
     * @param width   The width.
     * @param height  The height.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // Stays 0 for TOP, which pivots on the top-left corner.
        int xPivot = 0;

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        videoHeight = mediaPlayer.getVideoHeight();
        videoWidth = mediaPlayer.getVideoWidth();

        float xRatio;
        float yRatio;

        // Worked example: a 1000x1000 view with an 800x1200 video takes the third branch, giving
        // yRatio = (1000/800)/(1000/1200) = 1.5 and xRatio = 1.
        if (videoWidth > viewWidth && videoHeight > viewHeight) {
            xRatio = videoWidth / viewWidth;
            yRatio = videoHeight / viewHeight;
        }
        else if (videoWidth < viewWidth && videoHeight < viewHeight) {

            yRatio = viewWidth / videoWidth;
            xRatio = viewHeight / videoHeight;

        }
        else if (viewWidth > videoWidth) {

            yRatio = (viewWidth / videoWidth) / (viewHeight / videoHeight);
            xRatio = 1;

        }
        else if (viewHeight > videoHeight) {

            xRatio = (viewHeight / videoHeight) / (viewWidth / videoWidth);
            yRatio = 1;

        }
        else {
            yRatio = 1;
            xRatio = 1;
        }

        int yPivot;

        switch (scaleType) {
            case TOP:
                yPivot = 0;
                break;
            case BOTTOM:
                xPivot = (int) viewWidth;
                yPivot = (int) viewHeight;
                break;
            case CENTER_CROP:
                xPivot = (int) (viewWidth / 2);
                yPivot = (int) (viewHeight / 2);
                break;
            // Replaces the ratios computed above. For a 1000x500 view and a 500x500 video: scaleX
            // = 2, scaleY = 1, scale = 1, so xRatio = 0.5 and yRatio = 1.
            case CENTER_INSIDE: {
                // Computes the scale ratios for the view's sizes
                float scaleX = viewWidth / videoWidth;
                float scaleY = viewHeight / videoHeight;

                float scale = Math.min(scaleX, scaleY);

                xRatio = 1f / scaleX * scale;
                yRatio = 1f / scaleY * scale;
            }
            // Falls through to use the center as pivot.
            default:
                xPivot = (int) (viewWidth / 2);
                yPivot = (int) (viewHeight / 2);
                break;
        }

        // Computes the matrix for the scaling.
        Matrix matrix = new Matrix();
        // The texture first fills the whole view. This matrix then rescales it around the pivot
        // chosen above.
        matrix.setScale(xRatio, yRatio, xPivot, yPivot);
        this.setTransform(matrix);

        // Sets the surface texture. The player keeps its own reference, so this one is released.
        Surface playerSurface = new Surface(surface);
        mediaPlayer.setSurface(playerSurface);
        playerSurface.release();

        surfaceAvailable = true;

        // If play has been requested before, start it.
        if (hasSource && prepared && playRequested)
            start();

        // Ready call back.
        if (hasSource && prepared && callback != null)
            callback.onReady();
    }

    /**
     * Called when the surface texture's buffers change size.
     *
     * @param surface The surface.
     * @param width   The width.
     * @param height  The height.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        // Does nothing.
    }

    /**
     * Called when the system destroys the specified surface.
     *
     * @param surface The surface.
     * @return True when the surface is released. False, the surface
     * is not released by your code.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning true lets the system release the SurfaceTexture itself.
        return true;
    }

    /**
     * Called when the specified SurfaceTexture is about to be overwritten by a call to updateSurfaceImage().
     *
     * @param surface The surface.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
        // Does nothing.
    }

    /**
     * Releases the resources of the player.
     */
    public final void release()
    {
        if (mediaPlayer != null) {
            // The completion listener is detached before release, and the field is nulled so
            // setMuted() becomes a no-op.
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Detached so later surface callbacks do not reach this view's player.
        setSurfaceTextureListener(null);
        callback = null;
    }

    /**
     * Sets the callback.
     *
     * @param callback The callback.
     */
    public void setCallback(ReadyCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Gets surface available.
     *
     * @return True if available.
     */
    public final boolean isSurfaceAvailable()
    {
        return surfaceAvailable;
    }

    /**
     * Sets the volume on the player to mute. True will mute. False will unmute
     *
     * @param muted True will mute.
     */
    public final void setMuted(boolean muted)
    {
        // Volume is set per channel in the range 0 to 1.
        if (mediaPlayer != null) {
            if (muted)
                mediaPlayer.setVolume(0, 0);
            else
                mediaPlayer.setVolume(1, 1);
        }
    }
}
