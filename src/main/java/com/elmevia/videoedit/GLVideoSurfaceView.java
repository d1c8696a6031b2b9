/*
 * Hosts a VideoRenderer on an OpenGL ES 2.0 surface that draws only when asked, and keeps the
 * state the renderer reads on every frame: the video state, the two rotation matrices and the
 * recording callback. Filter changes, support checks and ready notifications are not applied here.
 * They are queued on the renderer and run on the GL thread at the start of the next drawn frame.
 * The renderer is null after release, and setFilterById, setFilter, notifyRecordingCallback and
 * getCurrentFilter check for that.
 */
package com.elmevia.videoedit;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import com.elmevia.fragment.RecordingSpeedController;

public class GLVideoSurfaceView extends GLSurfaceView {


    private final static String TAG = GLVideoSurfaceView.class.getSimpleName();
    private VideoRenderer renderer;
    private int rotation;
    private RecordingSpeedController speedController;
    /**
     * Read by the renderer on each frame to choose between the recording path and the preview
     * path; initView sets it to INITIALIZED.
     */
    VideoState state = VideoState.VIDEO_STATE_UNKNOWN;
    /**
     * Rotates the incoming video frame on the first draw pass; it stays the identity until
     * setVideoRotation is called.
     */
    float rotationMatrix[] = new float[16];
    /**
     * Holds the rotation opposite to rotationMatrix and is handed to the recording callback with
     * each recorded frame.
     */
    float inverseRotationMatrix[] = new float[16];
    /**
     * Optional; each renderer use checks it for null, so with no callback set the queued support
     * check does nothing.
     */
    RecordingCallback recordingCallback;

    Activity activity;

    public GLVideoSurfaceView(Context context) {
        super(context);
        initView(context);
    }

    public GLVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);


    }



    private void initView(Context context) {
        // The context must be an Activity or this cast throws; the renderer reads resources
        // through it when it builds filters.
        activity = (Activity) context;
        setEGLContextClientVersion(2);
        renderer = new VideoRenderer(this);
        setRenderer(renderer);
        // With RENDERMODE_WHEN_DIRTY a frame, and with it the renderer's queued work, is drawn
        // only after requestRender or a surface change.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.setIdentityM(inverseRotationMatrix, 0);
        state = VideoState.VIDEO_STATE_INITIALIZED;
    }

    /**
     * Maps a percentage in the range -100..100 to a saturation factor in the range 0..2.
     */
    static float saturationFromPercent(int percent) {
        // Example: -100 gives 0, 0 gives 1 and 50 gives 1.5; values outside the range are not
        // clamped.
        return (percent + 100.0F) / 100.0F;
    }

    /**
     * Each call builds a new SurfaceTexture around the renderer's external texture, so
     * onSurfaceCreated must have run first. Until this is called, the renderer neither draws nor
     * runs queued work.
     */
    public SurfaceTexture getSurfaceTexture() {
        return renderer.createSurfaceTexture();
    }

    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }

    public final void release() {
        // Locks the view, as onDrawFrame does, so the renderer is not torn down in the middle of a
        // frame.
        synchronized (this) {
            renderer.release();
            renderer = null;
        }
    }

    public VideoState getState() {
        return state;
    }

    public void setState(VideoState state) {
        this.state = state;
    }

    public void setSpeedController(RecordingSpeedController controller) {
        this.speedController = controller;
    }

    public void setRecordingCallback(RecordingCallback callback) {
        this.recordingCallback = callback;
    }

    public final void setFilterById(int id) {
        if (renderer != null) {
            // The support check is queued first so that it runs first. On an unsupported device it
            // pins the dummy filter before the requested change runs, and that change is then
            // ignored.
            renderer.queueSupportCheck();
            renderer.queueFilterChange(FilterType.getById(id));
        }
    }

    public final void notifyRecordingCallback() {
        if (renderer != null)
            renderer.queueReadyNotification();
    }

    /**
     * Set by the renderer on the first frame drawn in the recording state; only setFirstRenderFlag
     * clears it.
     */
    boolean firstRenderFlag = false;
    public final boolean isFirstRenderDone() {
        return firstRenderFlag;
    }

    public void setFirstRenderFlag(boolean firstRenderFlag) {
        this.firstRenderFlag = firstRenderFlag;
    }

    public void setVideoRotation(int rotation) {
        // The stored angle is negated. Example: 90 gives a -90 degree turn about z for the preview
        // matrix and +90 for the inverse.
        this.rotation = -rotation;
        float preRotationMatrix[] = new float[16];
        float finalRotationMatrix[] = new float[16];
        Matrix.setIdentityM(finalRotationMatrix, 0);
        Matrix.setIdentityM(preRotationMatrix, 0);
        Matrix.setRotateM(preRotationMatrix, 0, this.rotation, 0.0f, 0.0f, 1.0f);
        // Multiplying by the identity copies the rotation into the existing field array.
        Matrix.multiplyMM(this.rotationMatrix, 0, finalRotationMatrix, 0, preRotationMatrix, 0);

        Matrix.setIdentityM(preRotationMatrix, 0);
        Matrix.setRotateM(preRotationMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
        Matrix.multiplyMM(inverseRotationMatrix, 0, finalRotationMatrix, 0, preRotationMatrix, 0);
    }

    /**
     * Reports the filter last applied on the GL thread, not a change still waiting in the queue.
     */
    public FilterType getCurrentFilter() {
        return renderer != null ? renderer.getCurrentFilter() : FilterType.FILTER_UNKNOWN;
    }

    public void setFilter(FilterType type) {
        // Unlike setFilterById, this queues no support check, so the type applies unless an
        // earlier check already pinned the dummy filter.
        if (renderer != null)
            renderer.queueFilterChange(type);
    }


}
