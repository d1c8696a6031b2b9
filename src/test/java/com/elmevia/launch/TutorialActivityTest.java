/*
 * Exercises TutorialActivity's three steps. Next advances the title and becomes a finish button on
 * the last step, and a third tap closes the screen. Back steps return to earlier steps and finally
 * close it. The skip link is gone when the tutorial is opened from the splash, and closes it
 * otherwise. Every test builds the activity through open, which sets extra_from_splash.
 */
package com.elmevia.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.elmevia.R;
import com.elmevia.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

  private static ActivityController<TutorialActivity> open(boolean fromSplash) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class);
    intent.putExtra("extra_from_splash", fromSplash);
    // setup runs the activity through create, start and resume before it is returned.
    return Robolectric.buildActivity(TutorialActivity.class, intent).setup();
  }

  private static String text(TutorialActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void nextWalksThroughTheThreeStepsAndBackStepsBack() {
    TutorialActivity activity = open(false).get();
    View next = activity.findViewById(R.id.button_next);
    assertEquals(activity.getString(R.string.tutorial_title_1), text(activity, R.id.tv_tutorial_title));
    next.performClick();
    assertEquals(activity.getString(R.string.tutorial_title_2), text(activity, R.id.tv_tutorial_title));
    next.performClick();
    assertEquals(activity.getString(R.string.tutorial_title_3), text(activity, R.id.tv_tutorial_title));
    // On step 3 the next button's label changes to the finish string.
    assertEquals(activity.getString(R.string.finish), text(activity, R.id.button_next));

    activity.onBackPressed();
    // Back from step 3 shows step 2's hint and restores the next label.
    assertEquals(activity.getString(R.string.tutorial_hint_2), text(activity, R.id.tv_tutorial_hint));
    assertEquals(activity.getString(R.string.next), text(activity, R.id.button_next));
    activity.onBackPressed();
    assertEquals(activity.getString(R.string.tutorial_desc_1), text(activity, R.id.tv_tutorial_desc));
    // On step 1 the screen is still open; only one more back closes it.
    assertTrue(!activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void finishOnTheLastStepClosesTheTutorial() {
    TutorialActivity activity = open(false).get();
    View next = activity.findViewById(R.id.button_next);
    next.performClick();
    next.performClick();
    // The third tap is on the finish button.
    next.performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void skipIsHiddenFromTheSplashAndClosesOtherwise() {
    TutorialActivity fromSplash = open(true).get();
    // The skip link must be GONE when opened from the splash, not merely invisible.
    assertEquals(View.GONE, fromSplash.findViewById(R.id.tv_tutorial_skip).getVisibility());

    TutorialActivity fromHome = open(false).get();
    View skip = fromHome.findViewById(R.id.tv_tutorial_skip);
    assertEquals(View.VISIBLE, skip.getVisibility());
    skip.performClick();
    assertTrue(fromHome.isFinishing());
  }
}
