/*
 * Draws frames from a SurfaceTexture's external texture on the GL thread. Frames can pass through
 * a GPUImage filter group, and go to the screen and, while recording, to an offscreen framebuffer
 * whose texture is handed to the recording callback. onSurfaceCreated makes the external texture
 * and two full-frame drawers, and onSurfaceChanged sizes three framebuffers to the surface.
 * onDrawFrame then runs the filter, support and ready requests that other threads queued, latches
 * the newest video frame and picks a draw path from the view's state. Drawing and release both
 * lock the view, so the two never overlap.
 */
package com.elmevia.videoedit;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.elmevia.R;
import com.elmevia.baselib.common.ImageUtils;
import com.elmevia.baselib.launch.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHighPassSkinSmoothingFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLuminosityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.gles.FullFrameRect;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram;
import jp.co.cyberagent.android.gpuimage.gles.encoder2.TextureMovieEncoder;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

class VideoRenderer implements GLSurfaceView.Renderer {
    final GLVideoSurfaceView view;
    private final String className = VideoRenderer.class.getSimpleName();
    private SurfaceTexture surfaceTexture;
    private FullFrameRect externalFrame;
    private FullFrameRect outputFrame;
    /**
     * A comma-separated list of renderer names. isDeviceSupported tests each entry as a substring
     * of GL_RENDERER, so a shorter entry also matches any longer renderer name that contains it.
     */
    private final String unsupportedGpus = "PowerVR SGX 544MP2,Mali-450 MP4,VideoCore IV HW,Mali-400 MP2,PowerVR SGX 544MP,Adreno (TM) 304,Vivante GC7000UL,Adreno (TM) 306,Intel(R) HD Graphics for" +
            " BayTrail,Adreno (TM) 308,Mali-400 MP,PowerVR Rogue G6200,Adreno (TM) 305,Mali-T624,Mali-450 MP,Adreno (TM) 405,Adreno (TM) 320,Adreno (TM) 420,Mali-T860,PowerVR Rogue " +
            "G6430,Adreno (TM) 418,Mali-T720,Mali-T628,Adreno (TM) 330,Adreno (TM) 510,Mali-T830,Adreno (TM) 506,Adreno (TM) 505,Mali-T760";
    /**
     * Stays -1 until onSurfaceCreated creates the external texture that createSurfaceTexture
     * wraps.
     */
    private int textureId = -1;
    private String glRenderer;
    /**
     * The 0 and -1 starting values are passed into prepareFrameBuffer as the current ids. fbo
     * takes the raw frame before filtering, fbo2 holds the recorded frame and fbo3 holds the
     * filtered preview.
     */
    private int fboId = 0;
    private int fboTexId = -1;
    private int fbo2Id = 0;
    private int fbo2TexId = -1;
    private int fbo3Id = 0;
    private int fbo3TexId = -1;
    /**
     * Set in onSurfaceChanged and used for filter output size and bitmap decoding.
     */
    int width;
    int height;
    /**
     * Created, replaced and destroyed only inside queued runnables and release.
     */
    GPUImageFilter filter;
    FilterType currentFilter = FilterType.FILTER_UNKNOWN;
    /**
     * Guarded by its own monitor, so any thread can queue work; onDrawFrame empties it on the GL
     * thread.
     */
    private Queue<Runnable> runnableQueue = new LinkedList<>();
    /**
     * Once true, onDrawFrame still runs queued work but skips updating and drawing.
     */
    private boolean released = false;
    /**
     * Null until the first isDeviceSupported call, then holds the cached answer.
     */
    private Boolean supported = null;
    GL10 gl;
    EGLConfig eglConfig;

    /**
     * A full-screen quad in clip space, in triangle-strip order: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer textureBuffer;

    public VideoRenderer(GLVideoSurfaceView view) {
        this.view = view;
        // Direct buffers in native byte order, 4 bytes per float, so GL can read them: the 8 cube
        // floats take 32 bytes.
        vertexBuffer =
                ByteBuffer.allocateDirect(CUBE.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
        textureBuffer =
                ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

        vertexBuffer.clear();
        vertexBuffer.put(CUBE).position(0);
        textureBuffer.clear();
        // Unrotated, unflipped texture coordinates; orientation is applied once, by the view's
        // rotation matrix on the first pass.
        textureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false)).position(0);
    }

    /**
     * Builds the chain for one type, and list order is the order GPUImageFilterGroup applies the
     * filters. Bitmaps are decoded with the smaller surface side and its square: a 1080x1920
     * surface passes 1080 and 1166400.
     */
    private GPUImageFilter createFilter(FilterType type, int width, int height) {
        List<GPUImageFilter> filters = new ArrayList<>();
        int minSide = Math.min(width, height);
        switch (type) {
            case FILTER_ROSY: {
                GPUImageToneCurveFilter toneCurve = new GPUImageToneCurveFilter();
                // The tone curve is read from a raw resource stream.
                toneCurve.setFromCurveFileInputStream(view.activity.getResources().openRawResource(R.raw.curve_rosy));
                filters.add(new GPUImageHighPassSkinSmoothingFilter());
                filters.add(toneCurve);
                GPUImageLookupFilter lookup = new GPUImageLookupFilter();
                // Lookup at intensity 0.5 blends the lookup result half and half with its input.
                lookup.setBitmap(ImageUtils.decodeBitmap(view.activity.getResources(), R.drawable.filter_lookup, minSide, minSide * minSide));
                lookup.setIntensity(0.5F);
                filters.add(lookup);
                break;
            }
            case FILTER_PINK: {
                GPUImageToneCurveFilter toneCurve = new GPUImageToneCurveFilter();
                toneCurve.setFromCurveFileInputStream(view.activity.getResources().openRawResource(R.raw.curve_pink));
                GPUImageContrastFilter contrast = new GPUImageContrastFilter();
                contrast.setContrast(1.1F);
                GPUImageHighPassSkinSmoothingFilter skinSmoothing = new GPUImageHighPassSkinSmoothingFilter(0.225F);
                filters.add(toneCurve);
                filters.add(contrast);
                filters.add(skinSmoothing);
                GPUImageLookupFilter lookup = new GPUImageLookupFilter();
                lookup.setBitmap(ImageUtils.decodeBitmap(view.activity.getResources(), R.drawable.filter_lookup, minSide, minSide * minSide));
                lookup.setIntensity(0.5F);
                filters.add(lookup);
                break;
            }
            case FILTER_TOKYO: {
                GPUImageToneCurveFilter toneCurve = new GPUImageToneCurveFilter();
                toneCurve.setFromCurveFileInputStream(view.activity.getResources().openRawResource(R.raw.curve_tokyo));
                // The overlay is first in the list, so it blends onto the raw frame before the
                // tone curve.
                GPUImageTwoInputFilter overlay = new GPUImageOverlayBlendFilter();
                overlay.setBitmap(ImageUtils.decodeBitmap(view.activity.getResources(), R.drawable.filter_overlay, minSide, minSide * minSide));
                filters.add(overlay);
                filters.add(toneCurve);
                GPUImageLookupFilter lookup = new GPUImageLookupFilter();
                lookup.setBitmap(ImageUtils.decodeBitmap(view.activity.getResources(), R.drawable.filter_lookup, minSide, minSide * minSide));
                lookup.setIntensity(0.2F);
                filters.add(lookup);
                break;
            }
            case FILTER_DARK: {
                GPUImageToneCurveFilter toneCurve = new GPUImageToneCurveFilter();
                toneCurve.setFromCurveFileInputStream(view.activity.getResources().openRawResource(R.raw.curve_dark));
                GPUImageLuminosityFilter luminosity = new GPUImageLuminosityFilter();
                luminosity.setLuminosity(-10);
                GPUImageSaturationFilter saturation = new GPUImageSaturationFilter();
                // saturationFromPercent(-100) gives (-100 + 100) / 100 = 0, which removes all
                // colour saturation.
                saturation.setSaturation(GLVideoSurfaceView.saturationFromPercent(-100));
                filters.add(toneCurve);
                filters.add(luminosity);
                filters.add(saturation);
                break;
            }
            case FILTER_ORIGINAL: {
                filters.add(new GPUImageHighPassSkinSmoothingFilter(0.3F));
                break;
            }
            case FILTER_DUMMY:
            case FILTER_UNKNOWN: {
                // A plain GPUImageFilter passes its input through unchanged.
                filters.add(new GPUImageFilter());
                break;
            }
            default:
                // Every current constant has a case, so this branch is reached only by a constant
                // added without one; it returns a group with no filters.
                break;
        }
        return new GPUImageFilterGroup(filters);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.5f, 0.5f, .5f, 1);
        this.gl = gl;
        this.eglConfig = config;
        // Kept for isDeviceSupported, so the support check depends on this callback having run.
        glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);

        // The external-texture program samples what the SurfaceTexture writes; its texture id is
        // the one createSurfaceTexture wraps.
        externalFrame = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT), false);
        textureId = externalFrame.createTextureObject();

        // Draws the 2D framebuffer textures to the screen.
        outputFrame = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D), true);

        // Fires on every surface creation, including each time the GL context is re-created.
        if (view.recordingCallback != null)
            view.recordingCallback.onReady();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
        try {
            // Each call takes the current id pair and returns a new [framebuffer, texture] pair
            // sized to the surface. If one call throws, the pairs not yet assigned keep their
            // earlier ids and the failure is only logged.
            int[] outArray = OpenGlUtils.prepareFrameBuffer(width, height, fboId, fboTexId);
            fboId = outArray[0];
            fboTexId = outArray[1];
            outArray = OpenGlUtils.prepareFrameBuffer(width, height, fbo2Id, fbo2TexId);
            fbo2Id = outArray[0];
            fbo2TexId = outArray[1];
            outArray = OpenGlUtils.prepareFrameBuffer(width, height, fbo3Id, fbo3TexId);
            fbo3Id = outArray[0];
            fbo3TexId = outArray[1];
        } catch (RuntimeException e) {
            Logger.warn("Cannot prepare framebuffer!!!");
        }

        if (view.recordingCallback != null)
            view.recordingCallback.onSurfaceSizeChanged();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Same monitor as GLVideoSurfaceView.release, so release waits for the frame to finish.
        synchronized (view) {


            // Nothing is drawn and no queued work runs until createSurfaceTexture has been called.
            if (surfaceTexture != null) {
                synchronized (runnableQueue) {
                    // Runs work in the order it was queued, so a support check queued before a
                    // filter change takes effect first. The list is cleared after the loop rather
                    // than during it.
                    for (Runnable runnable : runnableQueue) {
                        runnable.run();
                    }
                    runnableQueue.clear();
                }
                if (!released) {
                    try {
                        // Latches the newest video frame into textureId; on failure the whole
                        // frame is skipped.
                        surfaceTexture.updateTexImage();
                    } catch (Exception e) {
                        Logger.warn("exception happens while updating tex image!");
                        return;
                    }
                    // Only VIDEO_STATE_RECORDING takes its own path; every other state, including
                    // unknown values, shares the preview path.
                    switch (view.state) {
                        case VIDEO_STATE_UNKNOWN:
                        case VIDEO_STATE_INITIALIZED:
                        case VIDEO_STATE_PLAYING:
                        case VIDEO_STATE_RECORD_PENDING:
                        default:
                            // Camera frame goes to fbo when a filter is set, otherwise straight to screen
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, filter == null ? 0 : fboId);
                            GlUtil.checkGlError("glBindFramebuffer1");
                            if (externalFrame != null) {
                                externalFrame.drawFrame(textureId, view.rotationMatrix, GlUtil.IDENTITY_MATRIX, null);
                            }

                            // Draw filtered image to fbo3 and draw to output
                            if (filter != null) {
                                // The filter renders into fbo3, and that texture is then drawn to
                                // the screen. With no filter, the first pass already drew to the
                                // screen.
                                filter.setTargetFrameBuffer(fbo3Id);
                                filter.onDraw(fboTexId, vertexBuffer, textureBuffer);
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                GlUtil.checkGlError("glBindFramebuffer2");
                                if (outputFrame != null) {
                                    outputFrame.drawFrame(fbo3TexId, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX, null);
                                }
                            }
                            break;
                        // Either way the finished frame ends in fbo2: unfiltered frames are drawn
                        // there directly, filtered frames reach it through the filter.
                        case VIDEO_STATE_RECORDING:
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, filter == null ? fbo2Id : fboId);
                            GlUtil.checkGlError("glBindFramebuffer4");
                            if (externalFrame != null) {
                                externalFrame.drawFrame(textureId, view.rotationMatrix, GlUtil.IDENTITY_MATRIX, null);
                            }
                            if (filter != null) {
                                // Binds the filter's program before it draws into fbo2.
                                GLES20.glUseProgram(filter.getProgram());
                                filter.setTargetFrameBuffer(fbo2Id);
                                filter.onDraw(fboTexId, vertexBuffer, textureBuffer);
                            }

                            // Holds the encoder's lock while the frame is handed over. It passes
                            // the rotation opposite to the one applied on the first pass.
                            synchronized (TextureMovieEncoder.LOCKER) {
                                if (view.recordingCallback != null)
                                    view.recordingCallback.onFrameRendered(view.inverseRotationMatrix, fbo2TexId);
                            }

                            // Draw to screen
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                            GlUtil.checkGlError("glBindFramebuffer5");
                            if (outputFrame != null) {
                                // Draws fbo2, the frame just handed to the encoder, so the screen
                                // follows the video while recording.
                                outputFrame.drawFrame(fbo2TexId, GlUtil.IDENTITY_MATRIX, GlUtil.IDENTITY_MATRIX, null);
                            }

                            // Set only on this recording path, so isFirstRenderDone reports the
                            // first recorded frame.
                            if (!view.firstRenderFlag) {
                                view.firstRenderFlag = true;
                            }

                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the stored SurfaceTexture on every call; setting it makes onDrawFrame start
     * drawing.
     */
    public final SurfaceTexture createSurfaceTexture() {
        surfaceTexture = new SurfaceTexture(textureId);
        return surfaceTexture;
    }

    /**
     * Computed once and cached. A renderer string containing any listed entry gives false,
     * otherwise true; it needs glRenderer from onSurfaceCreated.
     */
    public final boolean isDeviceSupported() {
        if (supported == null) {
            for (String gpu : unsupportedGpus.split(",")) {
                if (glRenderer.contains(gpu)) {
                    supported = false;
                    return supported;
                }
            }
            supported = true;
        }
        return supported;
    }

    /**
     * Frees the surface texture, the three framebuffers, the filter and both drawers. Setting
     * released makes later frames skip drawing.
     */
    final void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        OpenGlUtils.releaseFrameBuffer(fboId, fboTexId);
        OpenGlUtils.releaseFrameBuffer(fbo2Id, fbo2TexId);
        OpenGlUtils.releaseFrameBuffer(fbo3Id, fbo3TexId);
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        if (externalFrame != null) {
            externalFrame.release(true);
            externalFrame = null;
        }
        if (outputFrame != null) {
            outputFrame.release(true);
            outputFrame = null;
        }
        eglConfig = null;
        gl = null;
        released = true;
    }

    public final FilterType getCurrentFilter() {
        return currentFilter;
    }

    /**
     * Does nothing when no recording callback is set, so without one the dummy filter is never
     * pinned.
     */
    public final void queueSupportCheck() {
        synchronized (runnableQueue) {
            runnableQueue.add(new Runnable() {
                @Override
                public final void run() {
                    if (view.recordingCallback != null) {
                        boolean supported = isDeviceSupported();
                        if (!supported) {
                            // Pins the renderer to the pass-through filter; a filter built before
                            // is dropped so queueFilterChange builds the dummy once and never swaps
                            // it.
                            currentFilter = FilterType.FILTER_DUMMY;
                            if (filter != null) {
                                filter.destroy();
                                filter = null;
                            }
                        }
                        // Reports the result whether or not the filter was pinned.
                        view.recordingCallback.onSupportChecked(supported);
                    }
                }
            });
        }
    }

    /**
     * Runs inside onDrawFrame, and GLSurfaceView calls onSurfaceChanged before the first frame, so
     * width and height are set by the time the filter is sized.
     */
    public final void queueFilterChange(final FilterType type) {
        synchronized (runnableQueue) {
            runnableQueue.add(new Runnable() {
                @Override
                public final void run() {
                    // Unsupported devices keep the pass-through filter
                    if (currentFilter == FilterType.FILTER_DUMMY) {
                        // Once dummy, the filter is only built and initialized if missing and
                        // never replaced, whatever type was asked for.
                        if (filter == null) {
                            filter = createFilter(FilterType.FILTER_DUMMY, width, height);
                            filter.init();
                        }
                    } else {
                        // The old group is destroyed before the new one is built, so its GL
                        // resources are freed first.
                        if (filter != null) {
                            filter.destroy();
                            filter = null;
                        }

                        filter = createFilter(type, width, height);
                        filter.init();
                        // The dummy stays recorded while pinned, so getCurrentFilter reports what
                        // is drawn.
                        currentFilter = type;
                    }
                    // Binds the new or kept filter's program and sizes it to the current surface
                    // before the frame draws with it.
                    GLES20.glUseProgram(filter.getProgram());
                    filter.onOutputSizeChanged(width, height);
                }
            });
        }
    }

    /**
     * Defers onReady to the GL thread at the next frame that has a surface texture.
     */
    public final void queueReadyNotification() {
        synchronized (runnableQueue) {
            runnableQueue.add(new Runnable() {
                @Override
                public final void run() {
                    if (view.recordingCallback != null)
                        view.recordingCallback.onReady();
                }
            });
        }
    }
}
