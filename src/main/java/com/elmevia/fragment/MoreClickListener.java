/*
 * Click listener that forwards any click, whatever the view, to MoreFragment.reloadExamples on the
 * fragment given at construction.
 */
package com.elmevia.fragment;

import android.view.View;

final class MoreClickListener implements View.OnClickListener {
    private final MoreFragment moreFragment;

    MoreClickListener(MoreFragment moreFragment) {
        this.moreFragment = moreFragment;
    }

    @Override
    public final void onClick(View view) {
        moreFragment.reloadExamples();
    }
}
