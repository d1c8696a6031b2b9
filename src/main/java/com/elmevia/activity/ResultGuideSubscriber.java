/*
 * Runs on the main thread when recording starts: if result_page_guide is still 0, it shows the
 * guide overlay and attaches GuideDismissListener to hide it, and in every case it makes the
 * activity's pager visible.
 */
package com.elmevia.activity;

import android.view.View;
import android.widget.RelativeLayout;

import com.elmevia.baselib.prefs.AnalyticsHelper;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

final class ResultGuideSubscriber implements CompletableOnSubscribe {

  private final ResultRecordingListener listener;

  @Override public final void subscribe(CompletableEmitter emitter) {
    RelativeLayout guideLayout = null;

    AnalyticsHelper.getInstance();
    AnalyticsHelper.getInstance();

    // The default 0 means the guide was never dismissed; GuideDismissListener writes 1.
    boolean showGuide = AnalyticsHelper.getInt("result_page_guide", 0) == 0;

    if (showGuide) {
      guideLayout = listener.activity.findViewById(R.id.result_guide_overlay);
      guideLayout.setVisibility(View.VISIBLE);
      guideLayout.setOnClickListener(new GuideDismissListener(guideLayout));
    }

    listener.activity.pager.setVisibility(View.VISIBLE);
  }

  ResultGuideSubscriber(ResultRecordingListener listener) {
    this.listener = listener;
  }
}
