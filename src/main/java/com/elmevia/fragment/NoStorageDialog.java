/*
 * Shows a dialog telling the user storage is low. While the dialog is up the music stream is
 * muted, and it is restored on dismiss or cancel unless it was already muted beforehand.
 * hasEnoughStorage reports whether the data partition has more than 100 MiB free.
 */
package com.elmevia.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.elmevia.R;
import com.elmevia.baselib.launch.AudioUtils;
import com.elmevia.baselib.launch.SdkVersion;

public final class NoStorageDialog extends AppCompatDialogFragment
    implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

  public static final String TAG = NoStorageDialog.class.getSimpleName();

  /**
   * The mute state captured before the dialog mutes the stream, so closing the dialog leaves an
   * already muted stream muted.
   */
  private boolean wasMuted;

  @Override public final Dialog onCreateDialog(Bundle bundle) {
    wasMuted = AudioUtils.isStreamMuted(getActivity());
    AudioManager am = AudioManager.class.cast(getActivity().getSystemService(Context.AUDIO_SERVICE));
    // From API 23 the stream is muted through adjustStreamVolume with ADJUST_MUTE; older versions
    // use setStreamMute.
    if (SdkVersion.isSdkAtLeast(Build.VERSION_CODES.M)) {
      am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
    } else {
      am.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }
    return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.no_storage_title)
            .setMessage(R.string.no_storage)
            .setPositiveButton(R.string.ok, LISTENER)
            .setOnDismissListener(this)
            .setOnCancelListener(this)
            .create();
  }

  private final static DialogInterface.OnClickListener LISTENER = NoStorageClickListener.LISTENER;

  @Override public final void onDismiss(DialogInterface dialog) {
    if (!wasMuted) {
      AudioUtils.unmuteStream(getActivity());
    }
  }

  @Override public final void onCancel(DialogInterface dialog) {
    if (!wasMuted) {
      AudioUtils.unmuteStream(getActivity());
    }
  }

  public static boolean hasEnoughStorage() {
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    long blockSize = stat.getBlockSizeLong();
    long availableBlocks = stat.getAvailableBlocksLong();
    // 100 << 20 is 104,857,600 bytes, and the test is strict. With 4,096-byte blocks, 25,600 free
    // blocks give exactly that size and so return false. The product is computed in long, so large
    // partitions do not overflow.
    return availableBlocks * blockSize > 100 << 20;
  }
}
