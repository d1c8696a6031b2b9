/*
 * Hides the result-page guide overlay when it is tapped and stores 1 under result_page_guide,
 * which makes ResultGuideSubscriber skip showing the overlay from then on.
 */
package com.elmevia.activity;

import android.view.View;
import android.widget.RelativeLayout;

import com.elmevia.baselib.prefs.AnalyticsHelper;

final class GuideDismissListener implements View.OnClickListener {

  private final RelativeLayout guideLayout;

  @Override public final void onClick(View v) {
    guideLayout.setVisibility(View.GONE);
    AnalyticsHelper.getInstance();
    AnalyticsHelper.getInstance();
    AnalyticsHelper.putInt("result_page_guide", 1);
  }

  GuideDismissListener(RelativeLayout guideLayout) {
    this.guideLayout = guideLayout;
  }
}
