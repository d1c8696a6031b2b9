/*
 * Singleton wrapper around the legacy android.hardware.Camera API that opens the front camera when
 * one exists, configures and starts a preview on a SurfaceTexture, stops it and releases the
 * camera. Each lifecycle call takes lock, does nothing unless enabled is set, and acts only if
 * CameraState allows that move. openCamera caches the camera's supported sizes, fps ranges and
 * Parameters, which startPreview, updateZoom and getRecordSize then reuse, so it must succeed
 * first. Results and failures reach the caller through the single CameraStateListener.
 */
package com.elmevia.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.elmevia.baselib.common.AppContext;
import com.elmevia.baselib.launch.ActivityLaunchUtils;
import com.elmevia.baselib.launch.Logger;
import com.elmevia.baselib.launch.SdkVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraManager {
    /**
     * Published through double-checked locking in getInstance; volatile makes the fully built
     * object visible to other threads.
     */
    private static volatile CameraManager instance = null;
    private Camera camera;
    /**
     * Index chosen by openCamera; it is -1 only while the search for a front camera runs.
     */
    private int cameraId;
    private boolean multipleCameras;
    private boolean frontFacing;
    /**
     * Sensor mount angle in degrees from CameraInfo, combined with displayRotation to derive the
     * display orientation.
     */
    private int orientation;
    /**
     * Screen rotation in degrees (0, 90, 180 or 270), refreshed on each startPreview.
     */
    private int displayRotation;
    private List<int[]> fpsRanges;
    /**
     * videoSizes falls back to a copy of previewSizes when the camera reports none;
     * findClosestSize sorts both lists in place.
     */
    private List<Camera.Size> videoSizes;
    private List<Camera.Size> previewSizes;

    /**
     * Used when startPreview gets no positive size; when null the API-level default size applies.
     */
    private Camera.Size defaultSize;
    /**
     * Read at open, changed by startPreview, and pushed to the camera only by setParameters.
     */
    private Camera.Parameters parameters;
    /**
     * Holds the value of the last completed Command, starting at RELEASE.
     */
    private CameraState state;

    private Camera.PreviewCallback previewCallback;
    private SurfaceTexture surfaceTexture = null;
    private CameraStateListener listener = null;

    /**
     * Checked first by every lifecycle call; it can change only while released, see setEnabled.
     */
    private boolean enabled = false;
    /**
     * Guards the state checks and camera calls in the lifecycle methods; surfaceTexture and
     * previewCallback are assigned outside it.
     */
    private Object lock = new Object();

    // for zoom
    private boolean zoomSupported;
    private int maxZoom;
    private int apiLevel = 0;

    /**
     * Set by startPreview; empty when none of the three preferred modes is available.
     */
    private String focusMode;

    private CameraManager() {
        state = new CameraState();
    }

    /**
     * The outer check skips the lock once the instance exists; the inner one stops two threads
     * that both saw null from each creating an instance.
     */
    public static CameraManager getInstance() {
        if (instance == null) {
            synchronized (CameraManager.class) {
                if (instance == null) {
                    instance = new CameraManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any previous listener; null silences callbacks because every call site checks for
     * null.
     */
    public final void setListener(CameraStateListener listener) {
        this.listener = listener;
    }

    /**
     * Only takes effect while the camera is released. While the camera is
     * open or previewing, the call is silently ignored.
     */
    public final void setEnabled(boolean enabled) {
        if (state.state == Command.RELEASE) {
            this.enabled = enabled;
        }
    }

    /**
     * 相机收到的命令
     */
    private final class Command {
        static final int OPEN = 0;
        static final int START_PREVIEW = 1;
        static final int STOP_PREVIEW = 2;
        static final int RELEASE = 3;
    }

    /**
     * 相机状态
     */
    private final class CameraState {
        int state;

        CameraState() {
            state = CameraManager.Command.RELEASE;
        }

        // 当前状态下是否允许执行该命令
        boolean canTransition(int command) {
            // Repeating the current state is always refused. Allowed moves: RELEASE to OPEN; OPEN
            // to START_PREVIEW or RELEASE; START_PREVIEW only to STOP_PREVIEW; STOP_PREVIEW to
            // START_PREVIEW or RELEASE. For example, RELEASE from START_PREVIEW returns false, so
            // the preview must be stopped first.
            if (state == command) {
                return false;
            }
            switch (state) {
                case Command.OPEN:
                    return command != Command.STOP_PREVIEW;
                case Command.START_PREVIEW:
                    return command == Command.STOP_PREVIEW;
                case Command.STOP_PREVIEW:
                    return command != Command.OPEN;
                case Command.RELEASE:
                    return command == Command.OPEN;
                default:
                    return false;
            }
        }
    }

    // 1：Lollipop 及以上的系统；2：更早的系统
    private int getApiLevel() {
        // Computed on the first call and reused afterwards.
        if (apiLevel == 0) {
            if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                apiLevel = 1;
            } else {
                apiLevel = 2;
            }
        }
        return apiLevel;
    }

    /**
     * Uses the first front-facing camera, or camera 0 if there is none. Any exception reports
     * onError(2), releases a camera it had already opened and leaves the state unchanged, so the
     * open can be tried again.
     */
    public final void openCamera(final boolean recordingRequested) {
        synchronized (lock) {
            if (!enabled) {
                return;
            }

            // Runs only from RELEASE; in any other state the call does nothing and no callback
            // fires.
            if (state.canTransition(Command.OPEN)) {

                try {
                    // hasCameraFeature is only passed to onOpened; it does not stop the open
                    // attempt.
                    PackageManager pm = AppContext.getInstance().getApplicationContext().getPackageManager();
                    boolean hasCameraFeature = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                    cameraId = -1;
                    if (Camera.getNumberOfCameras() > 1) {
                        multipleCameras = true;
                    }
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    // Takes the first front-facing camera found and records its sensor
                    // orientation.
                    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                        Camera.getCameraInfo(i, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            cameraId = i;
                            frontFacing = true;
                            orientation = cameraInfo.orientation;
                            break;
                        }
                    }

                    // No front camera: camera 0 is used and treated as back-facing.
                    if (cameraId == -1) {
                        cameraId = 0;
                        Camera.getCameraInfo(cameraId, cameraInfo);
                        orientation = cameraInfo.orientation;
                        frontFacing = false;
                    }
                    camera = Camera.open(cameraId);
                    previewSizes = camera.getParameters().getSupportedPreviewSizes();
                    videoSizes = camera.getParameters().getSupportedVideoSizes();
                    // With no video sizes reported, a new list copied from the preview sizes is
                    // used, so sorting one list never reorders the other.
                    if (videoSizes == null) {
                        videoSizes = new ArrayList<>(previewSizes);
                    }
                    fpsRanges = camera.getParameters().getSupportedPreviewFpsRange();
                    parameters = camera.getParameters();

                    // Reached only when every step above succeeded; an exception skips it and the
                    // state stays RELEASE.
                    state.state = Command.OPEN;
                    if (listener != null) {
                        listener.onOpened(hasCameraFeature);
                    }
                } catch (Exception exception) {
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                    if (listener != null) {
                        listener.onError(2);
                    }
                }
            }
        }
    }

    public final Camera getCamera() {
        return camera;
    }

    public final int getOrientation() {
        return orientation;
    }

    /**
     * Runs only from OPEN or STOP_PREVIEW and uses the camera, parameters and previewSizes cached
     * by openCamera. A null surfaceTexture returns before the lock with only a warning.
     */
    public final void startPreview(SurfaceTexture surfaceTexture, int previewWidth, int previewHeight, Camera.PreviewCallback previewCallback) {
        if (surfaceTexture == null) {
            Logger.warn("surface is null!");
            return;
        }
        // Stored before the enabled and state checks, so they are kept even when the preview does
        // not start.
        this.surfaceTexture = surfaceTexture;
        this.previewCallback = previewCallback;

        synchronized (lock) {
            if (!enabled) {
                return;
            }

            if (state.canTransition(Command.START_PREVIEW)) {

                try {
                    int width;
                    int height;
                    Camera.Size size = null;
                    // A positive size asks for the closest supported preview size; otherwise
                    // defaultSize or the API-level default is used. Example: 0x0 on Lollipop or
                    // newer with no defaultSize gives 1280x720.
                    if (previewWidth > 0 && previewHeight > 0) {
                        size = findClosestSize(previewWidth, previewHeight, previewSizes);
                        if (size != null) {
                            width = size.width;
                            height = size.height;
                        } else {
                            // Reached only when previewSizes is null.
                            width = getDefaultWidth(getApiLevel());
                            height = getDefaultHeight(getApiLevel());
                        }
                    } else {
                        if (defaultSize != null) {
                            width = defaultSize.width;
                            height = defaultSize.height;
                        } else {
                            width = getDefaultWidth(getApiLevel());
                            height = getDefaultHeight(getApiLevel());
                        }
                    }

                    Display display = ((WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int rotation = display.getRotation();
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            displayRotation = 0;
                            break;
                        case Surface.ROTATION_90:
                            displayRotation = 90;
                            break;
                        case Surface.ROTATION_180:
                            displayRotation = 180;
                            break;
                        case Surface.ROTATION_270:
                            displayRotation = 270;
                            break;
                        default: {
                            displayRotation = 0;
                            break;
                        }
                    }

                    int displayOrientation;
                    // Front camera: the combined angle is mirrored. Example: sensor 270 and
                    // display 90 give (270+90)%360=0, then (360-0)%360=0; sensor 270 and display 0
                    // give 270, then 90.
                    if (frontFacing) {
                        displayOrientation = orientation + displayRotation;
                        displayOrientation %= 360;
                        displayOrientation = (360 - displayOrientation) % 360;
                    } else {
                        // Back camera: sensor 90 and display 90 give (90-90+360)%360=0; adding 360
                        // keeps the result non-negative when displayRotation exceeds orientation.
                        displayOrientation = (orientation - displayRotation + 360) % 360;
                    }
                    //设置相机旋转角度
                    camera.setDisplayOrientation(displayOrientation);
                    // Tries continuous video, then continuous picture, then auto; with none of
                    // these, the camera's focus mode is left as it was.
                    List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                    if (supportedFocusModes != null) {
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                        } else {
                            focusMode = "";
                        }
                    } else {
                        focusMode = "";
                    }
                    List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
                    // An empty list throws here. The outer catch logs it and reports onError(1),
                    // and preview is not started.
                    int[] bestFps = fpsRanges.get(0);
                    // Picks the range whose maximum is nearest 30000 (fps times 1000); on a tie a
                    // later range with an equal or lower minimum wins. Example: [15000,30000] then
                    // [30000,30000] both miss by 0, and 30000 > 15000 keeps the first.
                    for (int i = 0; i < fpsRanges.size(); i++) {
                        int[] range = fpsRanges.get(i);
                        int rangeDiff = Math.abs(range[1] - 30000);
                        int bestDiff = Math.abs(bestFps[1] - 30000);
                        if (rangeDiff < bestDiff) {
                            bestFps = range;
                        } else if (rangeDiff == bestDiff && range[0] <= bestFps[0]) {
                            bestFps = range;
                        }
                    }
                    if (bestFps != null && bestFps.length > 1) {
                        parameters.setPreviewFpsRange(bestFps[0], bestFps[1]);
                    }

                    parameters.setPreviewSize(width, height);
                    // NV21 is the frame format handed to previewCallback.
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    //zoom
                    updateZoom();

                    if (parameters.isAutoExposureLockSupported()) {
                        parameters.setAutoExposureLock(false);
                    }
                    // If the camera rejects these parameters, the outer catch reports onError(1)
                    // and the state is unchanged.
                    camera.setParameters(parameters);
                    // An IOException from binding the texture or starting the preview is caught
                    // here, apart from other failures; both paths end in onError(1) with the state
                    // unchanged.
                    boolean failed = false;
                    try {
                        if (surfaceTexture != null) {
                            camera.setPreviewTexture(surfaceTexture);
                            if (previewCallback != null) {
                                camera.setPreviewCallback(previewCallback);
                            }
                            // Sizes the texture buffers to match the chosen preview size.
                            surfaceTexture.setDefaultBufferSize(width, height);
                        }
                        camera.startPreview();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        failed = true;
                    }
                    if (failed) {
                        if (listener != null) {
                            listener.onError(1);
                        }
                    } else {
                        // Only a successful start moves the state and reports the size actually
                        // used, which can differ from the requested one.
                        state.state = Command.START_PREVIEW;
                        if (listener != null) {
                            listener.onPreviewSize(width, height);
                        }
                    }
                } catch (Exception e) {
                    Logger.warn("error handleStartPreview:" + e.getMessage());
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(1);
                    }
                }
            }
        }
    }

    /**
     * The surface and callback are cleared even when the stop is ignored. The stop only runs from
     * START_PREVIEW. If it throws, the error is swallowed and the state still becomes
     * STOP_PREVIEW, so the camera can be released afterwards.
     */
    public final void stopPreview() {
        this.surfaceTexture = null;
        this.previewCallback = null;
        synchronized (lock) {
            if (!enabled) {
                return;
            }
            if (state.canTransition(Command.STOP_PREVIEW)) {
                try {
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                } catch (Exception e) {
                }
                state.state = Command.STOP_PREVIEW;
            }
        }
    }

    /**
     * Allowed from OPEN or STOP_PREVIEW, not while previewing. Exceptions from release or
     * onReleased are swallowed and the state still becomes RELEASE, which lets enabled be changed
     * again.
     */
    public final void releaseCamera() {
        synchronized (lock) {
            if (!enabled) {
                return;
            }

            if (state.canTransition(Command.RELEASE)) {
                try {
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                    if (listener != null) {
                        listener.onReleased();
                    }
                } catch (Exception e) {
                }
                state.state = Command.RELEASE;
            }
        }
    }

    /**
     * zoomSupported ends true only when the parameters report zoom with a maximum above 0; any
     * exception leaves it false, and maxZoom keeps its old value if getMaxZoom throws.
     */
    private void updateZoom() {
        zoomSupported = false;
        if (camera != null) {
            try {
                if (camera == null) {
                    maxZoom = 1;
                }
                try {
                    maxZoom = parameters.getMaxZoom();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                zoomSupported = this.parameters.isZoomSupported() && this.parameters.getMaxZoom() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses videoSizes and parameters from openCamera. Example: on a low-RAM device a 1280x720
     * match is swapped for the first size under 1000 wide, in the order getParameters lists them;
     * if none exists, 1280x720 is kept.
     */
    public final Camera.Size getRecordSize(Context context, int videoWidth, int videoHeight) {
        Camera.Size recordSize = findClosestSize(videoWidth, videoHeight, videoSizes);
        // 低内存或者低于Lollipop的系统，不使用宽度1000及以上的分辨率
        if (ActivityLaunchUtils.isLowRamDevice(context) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (recordSize.width >= 1000) {
                Camera.Parameters parameters = getParameters();
                List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
                if (sizes == null) {
                    sizes = parameters.getSupportedPreviewSizes();
                }
                if (sizes == null) {
                    return recordSize;
                }
                for (Camera.Size size : sizes) {
                    if (size.width < 1000) {
                        recordSize = size;
                        break;
                    }
                }
            }
        }
        return recordSize;
    }

    /**
     * Returns null for a null list; otherwise sorts the given list in place by width, then height,
     * ascending, and returns the size whose aspect ratio is nearest width/height. On an equal
     * ratio a later size replaces the pick only if its width or height is within the bounds below.
     */
    private Camera.Size findClosestSize(int width, int height, List<Camera.Size> sizes) {
        if (sizes != null) {
            Collections.sort(sizes, new Comparator<Camera.Size>() {
                public int compare(Camera.Size o1, Camera.Size o2) {
                    if (o1.width > o2.width) {
                        return 1;
                    } else if (o1.width < o2.width) {
                        return -1;
                    } else if (o1.height > o2.height) {
                        return 1;
                    } else {
                        return o1.height < o2.height ? -1 : 0;
                    }
                }
            });
        } else {
            return null;
        }

        Camera.Size result = null;
        int maxWidth;
        int maxHeight;
        // Front cameras cap the bounds at the API-level default size.
        if (frontFacing) {
            maxWidth = Math.min(width, getDefaultWidth(getApiLevel()));
            maxHeight = Math.min(height, getDefaultHeight(getApiLevel()));
        } else {
            maxWidth = width;
            maxHeight = height;
        }

        float targetRatio = (float) width / height;
        float minAspectRatioDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float ratio = (float) size.width / size.height;
            float aspectRatioDiff = Math.abs(targetRatio - ratio);
            // Example, front camera on Lollipop or newer asking for 1920x1080: bounds 1280x720,
            // sorted list 640x480, 1280x720, 1920x1080. 640x480 (ratio off by 0.44) is taken,
            // 1280x720 (off by 0) replaces it, and 1920x1080 ties but exceeds both bounds, so
            // 1280x720 is returned; a back camera would return 1920x1080.
            if (aspectRatioDiff < minAspectRatioDiff
                    || aspectRatioDiff <= minAspectRatioDiff && (size.width <= maxWidth || size.height <= maxHeight)) {
                result = size;
                minAspectRatioDiff = aspectRatioDiff;
            }
        }
        return result;
    }

    public final Camera.Parameters getParameters() {
        return parameters;
    }

    /**
     * apiLevel 1 (Lollipop or newer) gives 1280x720; any other value gives 640x480.
     */
    public static int getDefaultWidth(int apiLevel) {
        return apiLevel == 1 ? 1280 : 640;
    }

    public static int getDefaultHeight(int apiLevel) {
        return apiLevel == 1 ? 720 : 480;
    }
}
