/*
 * Shows a three-page tutorial whose page is tracked by step, 0 to 2: Next advances a page and
 * finishes on the last one, Back returns one page until the first, and Skip finishes at once. Each
 * page sets button text, title, description, hint and image together. Skip is hidden and unwired
 * when launched with extra_from_splash true.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public final class TutorialActivity extends AbsActivity implements View.OnClickListener {

  private TextView titleView;
  private TextView descView;
  private TextView hintView;
  private Button nextButton;

  private boolean fromSplash;

  /**
   * Loaded once in onCreate and reused whenever a page is redrawn.
   */
  private Drawable firstImage, secondImage, thirdImage;

  private ImageView imageView;

  /**
   * Index of the page on screen; Next on page 2 resets it to 0 before finishing.
   */
  private int step = 0;

  public static void start(Context activity) {
    Intent intent = new Intent();
    intent.setClassName(activity.getPackageName(), TutorialActivity.class.getName());
    // Launch failures are swallowed, so callers carry on without the tutorial.
    try {
      activity.startActivity(intent);
    } catch (Exception e) {
    }
  }

  @Override protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_tutorial);

    fromSplash = getIntent().getBooleanExtra("extra_from_splash", false);

    firstImage = ResourcesCompat.getDrawable(getResources(), R.drawable.img_tutorial_photo_1, null);
    secondImage =
        ResourcesCompat.getDrawable(getResources(), R.drawable.img_tutorial_photo_2, null);
    thirdImage = ResourcesCompat.getDrawable(getResources(), R.drawable.img_tutorial_photo_3, null);

    titleView = findViewById(R.id.tv_tutorial_title);
    imageView = findViewById(R.id.iv_tutorial_image);
    descView = findViewById(R.id.tv_tutorial_desc);
    hintView = findViewById(R.id.tv_tutorial_hint);

    nextButton = findViewById(R.id.button_next);

    nextButton.setOnClickListener(this);
    View skip = findViewById(R.id.tv_tutorial_skip);
    skip.setVisibility(fromSplash ? View.GONE : View.VISIBLE);
    // Clearing the listener as well as hiding the view means Skip cannot finish the activity when
    // it was opened from the splash screen.
    skip.setOnClickListener(fromSplash ? null : this);

    nextButton.setText(R.string.next);
    titleView.setText(R.string.tutorial_title_1);
    descView.setText(R.string.tutorial_desc_1);
    hintView.setText(R.string.tutorial_hint_1);
    // The first page is drawn here, matching the initial step of 0.
    imageView.setImageDrawable(firstImage);
  }

  @Override public final void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_next:
        switch (step) {
          case 0:
            step = 1;
            nextButton.setText(R.string.next);
            titleView.setText(R.string.tutorial_title_2);
            descView.setText(R.string.tutorial_desc_2);
            hintView.setText(R.string.tutorial_hint_2);
            imageView.setImageDrawable(secondImage);
            break;
          case 1:
            step = 2;
            // Only the last page labels the button finish.
            nextButton.setText(R.string.finish);
            titleView.setText(R.string.tutorial_title_3);
            descView.setText(R.string.tutorial_desc_3);
            hintView.setText(R.string.tutorial_hint_3);
            imageView.setImageDrawable(thirdImage);
            break;
          case 2:
            step = 0;
            finish();
            break;
          default:
            break;
        }
        break;
      case R.id.tv_tutorial_skip:
        finish();
        break;
      default:
        break;
    }
  }

  @Override public final void onBackPressed() {
    // Step is lowered first and the new page is then redrawn; 2 becomes 1 and 1 becomes 0, so the
    // default case is not reached.
    if (step > 0) {
      step--;
      switch (step) {
        case 0:
          nextButton.setText(R.string.next);
          titleView.setText(R.string.tutorial_title_1);
          descView.setText(R.string.tutorial_desc_1);
          hintView.setText(R.string.tutorial_hint_1);
          imageView.setImageDrawable(firstImage);
          break;
        case 1:
          nextButton.setText(R.string.next);
          titleView.setText(R.string.tutorial_title_2);
          descView.setText(R.string.tutorial_desc_2);
          hintView.setText(R.string.tutorial_hint_2);
          imageView.setImageDrawable(secondImage);
          break;
        default:
          break;
      }
    } else {
      // On the first page the back press goes to the superclass as usual.
      super.onBackPressed();
    }
  }
}
