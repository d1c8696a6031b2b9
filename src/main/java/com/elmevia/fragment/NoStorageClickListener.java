package com.elmevia.fragment;

import android.content.DialogInterface;

/**
 * This is a shared, stateless dialog button listener. It does nothing.
 */
final class NoStorageClickListener implements DialogInterface.OnClickListener {
  static final DialogInterface.OnClickListener LISTENER = new NoStorageClickListener();

  @Override public final void onClick(DialogInterface dialog, int which) {
    // noop
  }

  private NoStorageClickListener() {}
}
