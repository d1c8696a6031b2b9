package com.elmevia.fragment;

import android.content.DialogInterface;

/**
 * Confirming the dialog runs the fragment's first-show handling.
 */
final class MoreDialogOkListener implements DialogInterface.OnClickListener {
    private final MoreFragment fragment;

    MoreDialogOkListener(MoreFragment moreFragment) {
        this.fragment = moreFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        fragment.onFirstShow();
    }
}
