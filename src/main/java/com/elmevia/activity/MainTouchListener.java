/*
 * Routes every touch to dismissTutorialOverlay and returns its result, so a true result consumes
 * the touch event.
 */
package com.elmevia.activity;

import android.view.MotionEvent;
import android.view.View;

final class MainTouchListener implements View.OnTouchListener {

  private final MainActivity activity;

  MainTouchListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override public final boolean onTouch(View v, MotionEvent event) {
    return activity.dismissTutorialOverlay();
  }
}
