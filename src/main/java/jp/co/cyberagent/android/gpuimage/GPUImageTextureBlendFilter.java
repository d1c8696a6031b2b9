/*
 * Builds a filter group whose first member draws the incoming frame and whose remaining members
 * each draw one extra texture over it, optionally followed by a face-points filter. The
 * constructor hands the list from createFilters to the group and then picks its members back out
 * by position: base at 0, drawing filters at 1 to textureQuantity, and face points at
 * textureQuantity + 1. onDraw calls each member's onDraw itself with the same input, so every
 * texture lands on the target set through setTargetFrameBuffer. Index-based setters route to one
 * drawing filter and drop indexes outside the array.
 */
package jp.co.cyberagent.android.gpuimage;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;

/**
 * Draws a base image and then several textures over it
 */
public class GPUImageTextureBlendFilter extends GPUImageFilterGroup {
  private static final String TAG = GPUImageTextureBlendFilter.class.getSimpleName();
  /**
   * Each instance holds its own filters, the ones createFilters made for its group.
   */
  private GPUImageFilter            mBaseFilter;
  /**
   * Holds exactly textureQuantity entries, and entry i is the group member at position i + 1.
   */
  private GPUImageTextureDrawingFilter[] mDrawingFilters;
  /**
   * Stays null unless useFacePoints was true, and every method that uses it checks for null first.
   */
  private GPUImageFacePointsFilter mFacePointsFilter;

  /**
   * Same as the two-argument constructor, with no face-points filter.
   */
  public GPUImageTextureBlendFilter(int textureQuantity) {
    this(textureQuantity, false);
  }

  public GPUImageTextureBlendFilter(int textureQuantity, boolean useFacePoints) {
    super(createFilters(textureQuantity, useFacePoints));
    // The lookups here assume mFilters keeps the order in which createFilters added the members.
    mBaseFilter = mFilters.get(0);
    mDrawingFilters = new GPUImageTextureDrawingFilter[textureQuantity];
    for (int index = 0; index < textureQuantity; index++) {
      // For textureQuantity 2, group members 1 and 2 become drawing filters 0 and 1.
      mDrawingFilters[index] = (GPUImageTextureDrawingFilter) mFilters.get(index + 1);
    }
    if (useFacePoints) {
      // For textureQuantity 2 the face-points filter sits at position 3, right after the last
      // drawing filter.
      mFacePointsFilter = (GPUImageFacePointsFilter) mFilters.get(textureQuantity + 1);
    }
  }

  /**
   * Returns textureQuantity + 1 filters, or textureQuantity + 2 with face points; a
   * textureQuantity of 0 leaves only the base filter and the optional face-points filter.
   */
  private static java.util.List<GPUImageFilter> createFilters(int textureQuantity, boolean useFacePoints) {
    List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
    // base filter
    GPUImageFilter baseFilter = new GPUImageFilter();
    // drawing filter
    GPUImageTextureDrawingFilter[] drawingFilters = new GPUImageTextureDrawingFilter[textureQuantity];
    for (int index = 0; index < textureQuantity; index++) {
      drawingFilters[index] = new GPUImageTextureDrawingFilter();
    }

    filters.add(baseFilter);
    for (GPUImageTextureDrawingFilter filter : drawingFilters) {
      filters.add(filter);
    }

    if (useFacePoints) {
      filters.add(new GPUImageFacePointsFilter());
    }

    return filters;
  }

  @Override
  public void onInit() {
    super.onInit();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onOutputSizeChanged(final int width, final int height) {
    // Stores the size and then passes it to every member, including the face-points filter, so all
    // members render at the same output size.
    mOutputWidth = width;
    mOutputHeight = height;
    int size = mFilters.size();
    for (int index = 0; index < size; index++) {
      GPUImageFilter filter = mFilters.get(index);
      filter.onOutputSizeChanged(width, height);
    }
  }

  /**
   * Set texture id
   *
   * @param index index
   * @param id    texture id
   */
  public void setTextureId(int index, int id) {
    // Out-of-range indexes are silently ignored.
    if (index >= 0 && index < mDrawingFilters.length) {
      mDrawingFilters[index].setTextureId(id);
    }
  }

  /**
   * Set Texture id array
   *
   * @param id texture id array
   */
  public void setTextureIds(int[] id) {
    if (id != null) {
      // Entries past the number of drawing filters fail setTextureId's range check, so a longer
      // array only sets the first ones.
      for (int index = 0; index < id.length; index++) {
        setTextureId(index, id[index]);
      }
    }
  }

  /**
   * Get Drawables
   *
   * @return drawables of the drawing filters, or null if there are no drawing filters
   */
  public Drawable2d[] getDrawables() {
    Drawable2d[] drawables = null;
    // The constructor always creates this array, so the result can hold null entries only for
    // filters that were never given a drawable.
    if (mDrawingFilters != null) {
      drawables = new Drawable2d[mDrawingFilters.length];
      for (int index = 0; index < mDrawingFilters.length; index++) {
        drawables[index] = mDrawingFilters[index].getDrawable();
      }
    }
    return drawables;
  }

  /**
   * Set drawable of the drawing filter at the given index
   *
   * @param index    index of the drawing filter
   * @param drawable drawable, ignored when null
   */
  public void setDrawable(int index, Drawable2d drawable) {
    // A null drawable keeps the filter's current drawable.
    if (index >= 0 && index < mDrawingFilters.length && drawable != null) {
      mDrawingFilters[index].setDrawable(drawable);
    }
  }

  public void setDrawables(Drawable2d[] drawables) {
    if (drawables != null) {
      for (int index = 0; index < drawables.length; index++) {
        setDrawable(index, drawables[index]);
      }
    }
  }

  public void setAlpha(int index, float alphaRatio) {
    // Indexes at or past the number of drawing filters are ignored, and the drawing filter itself
    // ignores ratios outside 0 to 1.
    if (mDrawingFilters != null && mDrawingFilters.length > index) {
      mDrawingFilters[index].setAlpha(alphaRatio);
    }
  }

  public void setAlpha(float[] alphaRatio) {
    // The array is applied only when its length exactly matches the number of drawing filters;
    // otherwise nothing changes.
    if (mDrawingFilters != null && alphaRatio != null && mDrawingFilters.length == alphaRatio.length) {
      for (int index = 0; index < mDrawingFilters.length; index++) {
        setAlpha(index, alphaRatio[index]);
      }
    }
  }

  public void setFacePoints(float[] facePoints) {
    if (mFacePointsFilter != null) {
      mFacePointsFilter.setFacePoints(facePoints);
    }
  }

  /**
   * Turns the face-points filter's enabled flag on or off, and has no effect when there is no such
   * filter.
   */
  public void enableDebug(boolean enableDebug) {
    if (mFacePointsFilter != null) {
      mFacePointsFilter.setEnabled(enableDebug);
    }
  }

  @Override
  public void setTargetFrameBuffer(int frameBuffer) {
    super.setTargetFrameBuffer(frameBuffer);
    // Forwards the framebuffer to the base filter and to each drawing filter so that they all
    // render into the same target.
    mBaseFilter.setTargetFrameBuffer(frameBuffer);
    for (GPUImageTextureDrawingFilter mDrawingFilter : mDrawingFilters) {
      mDrawingFilter.setTargetFrameBuffer(frameBuffer);
    }
  }

  @Override
  public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    // base
    if (mFacePointsFilter != null) {
      // When a face-points filter exists, it draws the input frame in place of the base filter.
      mFacePointsFilter.onDraw(textureId, cubeBuffer, textureBuffer);
    } else {
      mBaseFilter.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    // drawing
    if (mDrawingFilters != null) {
      for (GPUImageTextureDrawingFilter mDrawingFilter : mDrawingFilters) {
        // Each drawing filter ignores these arguments and uses its own texture and drawable, so
        // later filters draw over earlier ones in array order.
        mDrawingFilter.onDraw(textureId, cubeBuffer, textureBuffer);
      }
    }
  }

}
