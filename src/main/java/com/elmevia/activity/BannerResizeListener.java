/*
 * Resizes an ImageView to a 150 dp square once, just before its next draw; SettingActivity
 * attaches it to the settings heading banner.
 */
package com.elmevia.activity;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.elmevia.baselib.launch.ScreenUtils;

final class BannerResizeListener implements ViewTreeObserver.OnPreDrawListener {
    final SettingActivity activity;
    final ImageView view;

    BannerResizeListener(SettingActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        // The listener removes itself first, so later frames do not apply the size again and the
        // listener runs only once.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ScreenUtils.dpToPx(150.0F);
        params.height = ScreenUtils.dpToPx(150.0F);
        view.setLayoutParams(params);
        return true;
    }
}
