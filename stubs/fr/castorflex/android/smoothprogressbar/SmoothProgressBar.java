package fr.castorflex.android.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for fr.castorflex.android:smoothprogressbar (not served by Maven Central): a plain
 * horizontal indeterminate progress bar.
 */
public class SmoothProgressBar extends ProgressBar {
  public SmoothProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    setIndeterminate(true);
  }
}
