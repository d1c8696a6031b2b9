package com.elmevia.fragment;

import android.hardware.Camera;

/**
 * This is a single shared preview callback. Each frame only calls VideoRecorderFragment.noOpFunction().
 */
final class NoOpPreviewCallback implements Camera.PreviewCallback {
  static final Camera.PreviewCallback callback = new NoOpPreviewCallback();

  @Override public final void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
    VideoRecorderFragment.noOpFunction();
  }

  private NoOpPreviewCallback() {}
}
