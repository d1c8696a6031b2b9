/*
 * TextureView that stores a video's original size and fits frames to the view with a transform
 * matrix. applyScaleRotation scales about the view centre by video size divided by view size,
 * rotates about the same centre, and then applies the matrix.
 */
package com.elmevia.video.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoPlayerTextureView extends TextureView {

  Context context;
  int originalWidth;
  int originalHeight;
  double aspectRatio;
  Matrix transform;
  Matrix previewTransform;


  public VideoPlayerTextureView(Context context) {
    super(context);
    this.context = context;
    transform = new Matrix();
    previewTransform = new Matrix();
  }

  public VideoPlayerTextureView(final Context context, final AttributeSet attrs,
      final int defStyle) {
    // Only the single-argument constructor sets context, transform and previewTransform; this
    // constructor leaves them null.
    super(context, attrs, defStyle);
  }

  public VideoPlayerTextureView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public final void setOriginalSize(int originalWidth, int originalHeight) {
    this.originalWidth = originalWidth;
    this.originalHeight = originalHeight;
    // The ratio is height over width: 1920 wide and 1080 high gives 0.5625.
    aspectRatio = originalHeight / (double) originalWidth;
  }


  public int getOriginalWidth() {
    return originalWidth;
  }

  public int getOriginalHeight() {
    return originalHeight;
  }


  public final void applyScaleRotation(int videoWidth, int videoHeight, int rotation) {

    final int viewWidth = this.getWidth();
    final int viewHeight = this.getHeight();
    int centerX = viewWidth / 2;
    int centerY = viewHeight / 2;
    Matrix newMatrix = new Matrix();
    this.getTransform(newMatrix);

    // A 1280x720 video on a 640x360 view gives sx = sy = 2.
    final float sx = videoWidth / (float) viewWidth;
    final float sy = videoHeight / (float) viewHeight;

    // setScale replaces the matrix that getTransform copied in.
    newMatrix.setScale(sx, sy, centerX, centerY);
    // postRotate applies the rotation after the scale, both about the view centre.
    newMatrix.postRotate(rotation, centerX, centerY);

    this.setTransform(newMatrix);

    postInvalidate();
  }
}
