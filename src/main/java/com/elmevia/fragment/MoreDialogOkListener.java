/*
 * Dialog button listener that calls MoreFragment.onMobileDataDeclined, ignoring the dialog and
 * button index passed in; it holds only the fragment given at construction.
 */
package com.elmevia.fragment;

import android.content.DialogInterface;

/**
 * The mobile-data dialog's "Not now" button.
 */
final class MoreDialogOkListener implements DialogInterface.OnClickListener {
    private final MoreFragment fragment;

    MoreDialogOkListener(MoreFragment moreFragment) {
        this.fragment = moreFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        fragment.onMobileDataDeclined();
    }
}
