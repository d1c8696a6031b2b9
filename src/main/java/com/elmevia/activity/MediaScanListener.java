/*
 * Supplies one shared scan-completion listener whose callback does nothing, for callers that must
 * pass a listener but ignore the result.
 */
package com.elmevia.activity;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
  static final MediaScannerConnection.OnScanCompletedListener LISTENER =
      new MediaScanListener();

  private MediaScanListener() {
  }

  @Override public final void onScanCompleted(String path, Uri uri) {

  }
}
