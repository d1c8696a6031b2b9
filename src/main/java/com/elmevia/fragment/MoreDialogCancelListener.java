package com.elmevia.fragment;

import android.content.DialogInterface;

/**
 * Cancelling the dialog hides the fragment's content.
 */
final class MoreDialogCancelListener implements DialogInterface.OnClickListener {

    private final MoreFragment fragment;

    MoreDialogCancelListener(MoreFragment moreFragment) {
        this.fragment = moreFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        fragment.onHidden();
    }
}
