/*
 * Dialog button listener that calls MoreFragment.onMobileDataAllowed whatever dialog or button
 * index it receives; the fragment reference is fixed at construction.
 */
package com.elmevia.fragment;

import android.content.DialogInterface;

/**
 * The mobile-data dialog's "Load anyway" button.
 */
final class MoreDialogCancelListener implements DialogInterface.OnClickListener {

    private final MoreFragment fragment;

    MoreDialogCancelListener(MoreFragment moreFragment) {
        this.fragment = moreFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        fragment.onMobileDataAllowed();
    }
}
