package com.elmevia.fragment;

import android.content.DialogInterface;

/**
 * This is a shared, stateless dialog button listener. Its only action is NoStorageDialog.noop().
 */
final class NoStorageClickListener implements DialogInterface.OnClickListener {
  static final DialogInterface.OnClickListener LISTENER = new NoStorageClickListener();

  @Override public final void onClick(DialogInterface dialog, int which) {
    NoStorageDialog.noop();
  }

  private NoStorageClickListener() {}
}
