package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs its filters one after another as one filter. Each filter but the last draws into a frame
 * buffer of the group's own, which the next one reads; the last draws into the group's target
 * (see setTargetFrameBuffer). Only the first pass uses the caller's quad and texture coordinates,
 * the later ones copy texel to texel, so the picture lands where the first filter alone puts it.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    /** The whole frame buffer, with texture coordinates that keep every texel in its place. */
    private static final float[] FULL_QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Pairs corner for corner with FULL_QUAD: (-1,-1) gets (0,0) and (1,1) gets (1,1). The texel
     * at each spot lands on the same spot of the next buffer.
     */
    private static final float[] SAME_PLACE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final List<GPUImageFilter> mFilters;
    private final FloatBuffer mFullQuad = floatBuffer(FULL_QUAD);
    private final FloatBuffer mSamePlace = floatBuffer(SAME_PLACE);
    /** One frame buffer and texture for each filter but the last; made in onOutputSizeChanged. */
    private final int[] mFrameBuffers;
    private final int[] mTextures;

    public GPUImageFilterGroup(final List<GPUImageFilter> filters) {
        // The list is copied, so later changes to the caller's list do not change the group.
        mFilters = new ArrayList<>(filters);
        // n filters need n - 1 intermediate buffers. One filter gets none, and an empty list gets
        // none and draws nothing.
        mFrameBuffers = new int[Math.max(mFilters.size() - 1, 0)];
        mTextures = new int[mFrameBuffers.length];
        Arrays.fill(mTextures, OpenGlUtils.NO_TEXTURE);
    }

    /** Builds the filters' programs; the group draws nothing itself, so it has none of its own. */
    @Override
    public void onInit() {
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        // Ids are reset after release, so a later onOutputSizeChanged makes a fresh pair instead
        // of reusing deleted names.
        for (int i = 0; i < mFrameBuffers.length; i++) {
            OpenGlUtils.releaseFrameBuffer(mFrameBuffers[i], mTextures[i]);
            mFrameBuffers[i] = 0;
            mTextures[i] = OpenGlUtils.NO_TEXTURE;
        }
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        for (int i = 0; i < mFrameBuffers.length; i++) {
            // A pair that is still live is kept and only resized. Otherwise a new pair replaces
            // it.
            final int[] ids = OpenGlUtils.prepareFrameBuffer(width, height, mFrameBuffers[i], mTextures[i]);
            mFrameBuffers[i] = ids[0];
            mTextures[i] = ids[1];
        }
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        int target = mTargetFrameBuffer;
        // With one filter nothing is bound in between, so -1 can be passed on unchanged and no
        // query is needed.
        if (target < 0 && mFrameBuffers.length > 0) {
            // The passes before the last bind the group's frame buffers, so the last one goes back
            // to the frame buffer bound now.
            final int[] bound = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
            target = bound[0];
        }
        int input = textureId;
        for (int i = 0; i < mFilters.size(); i++) {
            final GPUImageFilter filter = mFilters.get(i);
            // True only for the final filter, index size - 1. With one filter, that filter is both
            // the first and the last.
            final boolean last = i == mFrameBuffers.length;
            filter.setTargetFrameBuffer(last ? target : mFrameBuffers[i]);
            filter.onDraw(input, i == 0 ? cubeBuffer : mFullQuad, i == 0 ? textureBuffer : mSamePlace);
            if (!last) {
                input = mTextures[i];
            }
        }
    }

    private static FloatBuffer floatBuffer(final float[] values) {
        // A direct buffer in native byte order, the form glVertexAttribPointer reads; each float
        // takes 4 bytes.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
